/*
 * Represents one node of a parsed HTML tree and answers the questions a spreadsheet converter asks
 * of it: whether a subtree holds a table, an image or exactly one link, which images to gather,
 * and what width, height, colspan and rowspan a cell or column takes. Text runs are nodes named
 * "TextTag" that carry text and no children list, and conditional comments are nodes named
 * "!--[if". Size and visibility answers first consult int arrays supplied by the caller, looked up
 * at the node's index, and then fall back to inline CSS from parseCssStyle and to plain
 * attributes. toHtml and spanStyles walk the children and emit text with inline formatting
 * markers, switching font markers as ExcelStyle values change from parent to child.
 */
package ObnoTec.Util.Html;

import ObnoTec.ExcelStyle;
import ObnoTec.Parser.StringTokenizer;
import ObnoTec.Util.Conversion.ByteConversion;
import ObnoTec.Util.Conversion.ColorConversion;
import ObnoTec.Util.Conversion.HtmlConversion;
import ObnoTec.Util.Conversion.TextConversion;
import ObnoTec.Util.List;

/**
 * Most tag checks lower-case tagName first, but "TextTag" and "!--[if" are matched exactly.
 */
public class HtmlTag
{
   private String tagName;
   private HtmlAttributeList attributes;
   /**
    * Stays null for text nodes made with the one-argument constructor and after clear(); recursive
    * methods guard against null in some places.
    */
   private HtmlTagList children;
   /**
    * Only meaningful for text nodes; toHtml decodes and converts it before output.
    */
   private String text;
   /**
    * Of these five values, this class reads only prop5, which getHeight parses as an integer
    * height.
    */
   private String prop1;
   private String prop2;
   private String prop3;
   private String prop4;
   private String prop5;
   /**
    * -1 means the node has no slot in the caller's per-node arrays; any other value is used
    * directly as an array subscript by isMarked, isHiddenDisplay, isFlagged, getHeight and
    * getWidth, so those arrays must be longer than it.
    */
   private int index = -1;
   /**
    * Null until parseCssStyle runs; while null, hasCssClass and the CSS parts of isMarked,
    * isFlagged and the size lookups report nothing.
    */
   private HtmlAttributeList cssStyle;

   /**
    * Gives an empty name and an empty children list but no attribute list, so hasAttribute returns
    * false until createAttributes is called.
    */
   public HtmlTag()
   {
      tagName = "";
      children = new HtmlTagList();
   }

   public HtmlTag(String tagName)
   {
      this.tagName = tagName;
      // Text nodes get no children list, so for them children stays null.
      if (!tagName.equals("TextTag"))
         children = new HtmlTagList();
   }
   
   /**
    * Stores the given lists as they are; children may be passed as null.
    */
   public HtmlTag(String tagName, String text, HtmlAttributeList attributes,
            HtmlTagList children, int index)
   {
      this.tagName = tagName;
      this.text = text;
      this.attributes = attributes;
      this.children = children;
      this.index = index;
   }

   /**
    * After this the node holds no name, so any later call that reads tagName, such as isTextTag,
    * throws NullPointerException.
    */
   public void clear()
   {
      tagName = null;
      text = null;

      prop1 = null;
      prop2 = null;
      prop3 = null;
      prop4 = null;
      prop5 = null;
      
      // Each list is cleared before its reference is dropped, so another holder of the same list
      // object sees it emptied.
      if (attributes != null)
      {
         attributes.clear();
         attributes = null;
      }

      if (cssStyle != null)
      {
         cssStyle.clear();
         cssStyle = null;
      }

      if (children != null)
      {
         children.clear();
         children = null;
      }
   }

   public void setTagName(String tagName) {
      this.tagName = tagName;
   }
   
   public String getTagName() {
      return tagName;
   }
    
   public void setProp1(String prop1) {
      this.prop1 = prop1;
   }
      
   public String getProp1() {
      return prop1;
   }

   public void setProp2(String prop2) {
      this.prop2 = prop2;
   }
      
   public String getProp2() {
      return prop2;
   }
   
   public void setProp3(String prop3) {
      this.prop3 = prop3;
   }
      
   public String getProp3() {
      return prop3;
   }

   public void setProp4(String prop4) {
      this.prop4 = prop4;
   }
      
   public String getProp4() {
      return prop4;
   }
   
   public void setProp5(String prop5) {
      this.prop5 = prop5;
   }
      
   public String getProp5() {
      return prop5;
   }
   
   public void setIndex(int index) {
      this.index = index;
   }
      
   public int getIndex() {
      return index;
   }
   
   public HtmlAttributeList getAttributes() {
      return attributes;
   }

   /**
    * Replaces any existing list with a new empty one, which discards attributes added earlier.
    */
   public void createAttributes() {
      attributes = new HtmlAttributeList();
   }

   public HtmlAttributeList getCssStyle()
   {
      return cssStyle;
   }
   
   // Parses "name: value; name: value" pairs; malformed items are skipped.
   public void parseCssStyle(String style)
   {
      HtmlAttribute att;
      // A new list on every call, so styles parsed by an earlier call are discarded.
      cssStyle = new HtmlAttributeList();

      StringTokenizer st =new StringTokenizer(new char[]{';'});
      StringTokenizer st2 = new StringTokenizer(new char[]{':'});
      // Splits on ';' first, so "color: red; width: 10pt" yields the items "color: red" and "
      // width: 10pt".
      String s[] = st.getTokens(style,false);

      for (int i = 0; i< s.length; i++)
      {
         try 
         {
            String t[] = st2.getTokens(s[i],false);
            t[0] = t[0].trim();
            // The value is taken as everything after the first colon rather than the second token,
            // so values that contain colons survive whole: "a:b:c" gives name "a" and value "b:c".
            t[1] = s[i].substring(s[i].indexOf(':') + 1).trim();
            att = new HtmlAttribute(t[0],t[1]);
            cssStyle.add(att);
         }
         catch (Exception e) {}
      }

      // Called once, after every pair has been added.
      cssStyle.finish();
   }
   
   public HtmlTagList getChildren() {
      return children;
   }
   
   public void setText(String text) {
      this.text = text;
   }
   
   public String getText() {
      return text;
   }
   
   public boolean isTextTag() {
      return tagName.equals("TextTag");
   }

   public boolean isConditionalComment() {
      return tagName.equals("!--[if");
   }

   // Counting stops as soon as two links are found.
   private int countLinks() {
      // Only descendants are counted, never this node itself. The check for two is made only after
      // each direct child, so a nested call can carry the total past two: an anchor followed by a
      // div holding two anchors gives 1, then 3. Callers only compare the result with 1.
      int nrLinks = 0;
      
      if (children == null)
         return nrLinks;
 
      int nrInnerChildren = children.size();
      HtmlTag child;

      for (int i=0; i < nrInnerChildren; i++) {
         child = children.get(i);
         
         // Anchors without href, such as named anchors, are not counted.
         if (child.getTagName().toLowerCase().equals("a") &&
             child.hasAttribute("href")) {
            nrLinks++;
         }
         
         if (nrLinks == 2)
            return nrLinks;
         
         // Text nodes and conditional comments are not descended into, so links inside conditional
         // comments are never counted.
         if (child.isConditionalComment() || child.isTextTag())
            continue;

         // A counted anchor is still descended into, so links nested inside it add to the total.
         nrLinks += child.countLinks();
      }
      
      return nrLinks;
   }
   
   /**
    * True only when the whole subtree below this node holds exactly one href anchor.
    */
   public boolean hasSingleLink() {
      if (countLinks() == 1)
         return true;
      else
         return false;
   }
   
   /**
    * Counts as an image: a v:imagedata node, or an img without a v:shapes attribute. Such an img
    * is skipped here and can only match through its children. The search is depth-first and
    * returns at the first match.
    */
   public boolean hasImage() {
      
      if (tagName.toLowerCase().equals("v:imagedata"))
         return true;
      
      else if (tagName.toLowerCase().equals("img") &&
        !hasAttribute("v:shapes") )
         return true;
      
      else if (children == null)
         return false;
      
      int nrChildren = children.size();
      boolean result=false;
      HtmlTag child;

      for (int i=0; i < nrChildren; i++) {
         child = children.get(i);
         
         if (child.getTagName().toLowerCase().equals("v:imagedata"))
            return true;

         if (child.getTagName().toLowerCase().equals("img") &&
            !child.hasAttribute("v:shapes"))
            return true;
         
         // result is overwritten for each child, but a true result returns at once, so false is
         // returned only when no child matched.
         if (!child.isTextTag()) {
            result = child.hasImage();
         }

         if (result)
            return result;
      }
      
      return result;
   }
   
   /**
    * Counts tables among the descendants but not this node itself. Recursion continues into table
    * children, so nested tables are counted too. A span or div with class vglayout or vglayout2 is
    * skipped with its whole subtree. This node's children list must not be null.
    */
   public int countTables() {
      int nr = 0;
      int nrInnerChildren = children.size();
      HtmlTag child;

      for (int i=0; i<nrInnerChildren; i++) {
         child = children.get(i);

         if (child.getTagName().toLowerCase().equals("table"))
            ++nr;
         if (child.getTagName().toLowerCase().equals("span") ||
             child.getTagName().toLowerCase().equals("div")) {
             if (child.hasCssClass("vglayout") ||
                 child.hasCssClass("vglayout2")) {
                 // layout containers are not searched
             }
             else
                nr += child.countTables();  
         }
         else if (!child.isTextTag()) {
            nr += child.countTables();
         }
      }

      return nr;
   }
 
   /**
    * Unlike countTables, this node itself counts, and the first table found returns at once;
    * layout-classed span and div subtrees are skipped the same way.
    */
   public boolean hasTable() {
      if (tagName.toLowerCase().equals("table"))
         return true;

      // Text nodes return here because they may have no children list.
      if (tagName.equals("TextTag"))
         return false;

      int nrChildren = children.size();
      boolean result=false;
      HtmlTag child;

      for (int i=0; i<nrChildren; i++) {
         child = children.get(i);

         if (child.getTagName().toLowerCase().equals("table"))
            return true;

         if (child.getTagName().toLowerCase().equals("span") ||
             child.getTagName().toLowerCase().equals("div")) {
             if (child.hasCssClass("vglayout") ||
                 child.hasCssClass("vglayout2")) {
                // layout containers are not searched
             }
             else
                result = child.hasTable();
         }
         else if (!child.isTextTag()) {
            result = child.hasTable();
         }
         
         if (result)
            return result;
     }

      return result;
   }

   /**
    * Gathers, in document order, img nodes and v:shape nodes found directly inside conditional
    * comments. A node with class vglayout yields an empty list, and so does any child with that
    * class.
    */
   public List collectImages() {
      List result = new List();
      
      if (hasCssClass("vglayout"))
         return result;

      if (children == null)
         return result;
 
      int nrInnerChildren = children.size();
      HtmlTag child;
      List aux;
      int i, j;
      
      for (i=0; i < nrInnerChildren; i++) {
         child = children.get(i);
         
         if (child.hasCssClass("vglayout"))
            continue;
         
         // A child whose subtree hasImage rejects is still searched recursively, and whatever that
         // search returns is appended in order.
         if (!child.hasImage()) {
            aux = child.collectImages();
            for (j=0; j < aux.size(); j++) {
                result.addElement(aux.elementAt(j));
            }
            continue;
         }
         
         // An img child is added itself; its own descendants are not searched.
         if (child.getTagName().toLowerCase().equals("img")) {
            result.addElement(child);
            continue;
         }
         
         // Inside a conditional comment only direct v:shape children that hold an image are kept;
         // deeper nodes are not examined.
         if (child.isConditionalComment()) { //conditional comments
            for (j=0; j < child.getChildren().size();j++) {
               HtmlTag grandchild = child.getChildren().get(j);
                  
               if (grandchild.getTagName().toLowerCase().equals("v:shape") &&
                  grandchild.hasImage())
                  result.addElement(grandchild);
            }
            
            continue;
         }
         
         // Any other child with an image below it, such as a div wrapping an img, is searched
         // recursively.
         aux = child.collectImages();
         for (j=0; j < aux.size(); j++) {
            result.addElement(aux.elementAt(j));
         }
      }
      
      return result;
   }
   
   //returns the href of the first link, descending only into children that hold a single link.
   public String findHref() {
      // Returns null when nothing qualifies. A direct href anchor wins first; otherwise the first
      // child whose subtree holds exactly one link is descended into. With children [div holding
      // two links, p holding one], the div is passed over and the p's href is returned.
      String result = null;
      int nrInnerChildren = children.size();
      HtmlTag child;

      for (int i=0; i<nrInnerChildren; i++) {
         child = children.get(i);
         
         if (child.getTagName().toLowerCase().equals("a") &&
             child.hasAttribute("href")) {
            // The href value is returned exactly as stored in the attribute list.
            return child.getAttributes().get("href").getValue();
         }
         if (child.hasSingleLink()) { 
            result = child.findHref();
            return result;
         }
      }
      
      return result;
   }
   
   /**
    * Renders only the children; this node's own tag is never emitted. xlsStyle is the style in
    * effect around this node, and parser and reader are only passed on to HtmlConversion.getStyle
    * and to recursive calls. This node's children list must not be null.
    */
   public String toHtml(HtmlTokenizer parser, ExcelStyle xlsStyle, int [] reader){
      String result = "";

      int nrInnerChildren = children.size();
      
      // A td or th whose only child is text returns just that converted text and skips the marker
      // logic below.
      if ((tagName.toLowerCase().equals("td") ||
          tagName.toLowerCase().equals("th")) &&
          (nrInnerChildren == 1)&&
          (children.get(0).isTextTag()))
         return TextConversion.convert(TextConversion.convert(HtmlConversion.decodeText(children.get(0).getText()), 0), 2);

      HtmlTag child;
      ExcelStyle style = null;

      for (int i=0; i<nrInnerChildren; i++){
         child = children.get(i);

         if (child.isTextTag()){
            result = result + TextConversion.convert(TextConversion.convert(HtmlConversion.decodeText(child.getText()), 0), 2);
         }
         else{
            // Simple inline tags open a marker before the child's content, and the matching
            // closing marker is added after it, so nesting is preserved; strong maps to b and
            // strike to s.
            if (child.getTagName().toLowerCase().equals("b") ||
                child.getTagName().toLowerCase().equals("strong") )
               result = result+"<b>";
            else if (child.getTagName().toLowerCase().equals("i"))
               result = result+"<i>";
            else if (child.getTagName().toLowerCase().equals("u"))
               result = result+"<u>";
            else if (child.getTagName().toLowerCase().equals("s") ||
                     child.getTagName().toLowerCase().equals("strike"))
               result = result+"<s>";
            else if (child.getTagName().toLowerCase().equals("sup"))
               result = result+"<sup>";
            else if (child.getTagName().toLowerCase().equals("sub"))
               result = result+"<sub>";
            //Font found in html string
            else if (child.getTagName().toLowerCase().equals("font") ||
                     child.getTagName().toLowerCase().equals("basefont") ||
                     child.getTagName().toLowerCase().equals("span")) {
               String link = "";

               // getStyle receives xlsStyle.Clone() rather than xlsStyle itself, and the derived
               // style is kept in style so it can be used again when the child's formatting is
               // closed.
               style = HtmlConversion.getStyle(child, parser, xlsStyle.Clone(), reader);

               //Close the current formatting and open the child's formatting:
               String font = xlsStyle.getFont();
               // BODY and HEADINGS are treated as Arial, and a size of 11 is then set to 10 on
               // xlsStyle itself. A font marker exists only when a style differs from black Arial
               // at size 10, so the parent's font is closed only if it would have been opened.
               if(font.equals("BODY") || font.equals("HEADINGS")){font="Arial"; if(xlsStyle.getFontSize()==11){xlsStyle.setFontSize(10);}}
               if ((xlsStyle.getForeground()!=null && (xlsStyle.getForeground().getRed() != 0||
                    xlsStyle.getForeground().getGreen() != 0||
                    xlsStyle.getForeground().getBlue() != 0)) ||
                    (!font.toLowerCase().equals("arial")) ||
                    (xlsStyle.getFontSize() != 10))
                    link = link + "</font>";

               // Closing runs in the reverse order of opening: font, then underline, italic and
               // bold are closed; then the child's bold, italic and underline are opened, with its
               // font last. This keeps the markers properly nested.
               link = link + (xlsStyle.getUnderlineStyle() == 34 ? "</underline double-accounting>" : "");
               link = link + (xlsStyle.getUnderlineStyle() == 33 ? "</underline single-accounting>" : "");
               link = link + (xlsStyle.getUnderlineStyle() == 2 ? "</underline double>" : "");

               link = link + (xlsStyle.getUnderlineStyle() == 1 ? "</u>" : "");

               link = link + (xlsStyle.IsItalic() ?  "</i>" : "");
               link = link + (xlsStyle.IsBold() ?    "</b>" : "");
               link = link + (style.IsBold() ?       "<b>" : "");
               link = link + (style.IsItalic() ?     "<i>" : "");

               link = link + (style.getUnderlineStyle() == 1 ?                 "<u>" : "");
               link = link + (style.getUnderlineStyle() == 2 ?                 "<underline double>" : "");
               link = link + (style.getUnderlineStyle() == 33 ?      "<underline single-accounting>" : "");
               link = link + (style.getUnderlineStyle() == 34 ?      "<underline double-accounting>" : "");

               font = style.getFont();
               if(font.equals("BODY") || font.equals("HEADINGS")){font="Arial"; if(style.getFontSize()==11){style.setFontSize(10);}}
               if ((style.getForeground()!=null && (style.getForeground().getRed() != 0 ||
                    style.getForeground().getGreen() != 0 ||
                    style.getForeground().getBlue() != 0)) ||
                    (!font.toLowerCase().equals("arial")) ||
                    (style.getFontSize() != 10)) {

                  // Only the differing parts are written: a black Arial style at size 12 gives
                  // <font size="12pt">, with no color or face.
                  link = link + "<font";
                  if(style.getForeground()!=null && (style.getForeground().getRed() != 0 ||
                     style.getForeground().getGreen() != 0 ||
                     style.getForeground().getBlue() != 0)){
                       link = link + " color=" + ColorConversion.toHtml(style.getForeground());
                  }
                  if(!font.toLowerCase().equals("arial"))
                     link = link + " face=\"" + font + "\"";

                  if(style.getFontSize() != 10){
                     link = link + " size=\"" + style.getFontSize() + "pt\"";
                  }

                  link = link + ">";
               }
               
               result = result + link;
            }
            
            // A new local, separate from the one in the font block above.
            String link = "";

            // A table child is rendered only when this node is a span with a layout class;
            // otherwise its content is left out of the output.
            if (child.getTagName().toLowerCase().equals("table")) {
               if (getTagName().toLowerCase().equals("span") &&
                  (hasCssClass("vglayout2") ||
                  hasCssClass("vglayout")))
                  result = result + child.toHtml(parser, xlsStyle, reader);
            }
            else if (child.getTagName().toLowerCase().equals("br"))
               result = result + "\n";

            else if (child.getTagName().toLowerCase().equals("font") ||
                     child.getTagName().toLowerCase().equals("basefont") ||
                     child.getTagName().toLowerCase().equals("span"))
               result = result + child.toHtml(parser, style, reader);
            
            else if (!child.isConditionalComment())
               result = result + child.toHtml(parser, xlsStyle, reader);

            //Font closed in html string
            if (child.getTagName().toLowerCase().equals("font") ||
                child.getTagName().toLowerCase().equals("basefont") ||
                child.getTagName().toLowerCase().equals("span")) {
               
               // Mirrors the opening block with the roles swapped: the child's font and formatting
               // are closed and the parent's are reopened, so text after the span continues in the
               // parent's style.
               link = "";

               //Close the child's formatting and reopen the current formatting:
               String font = style.getFont();
               if(font.equals("BODY") || font.equals("HEADINGS")){font="Arial"; if(style.getFontSize()==11){style.setFontSize(10);}}
               if ((style.getForeground()!=null && (style.getForeground().getRed() != 0||
                    style.getForeground().getGreen() != 0||
                    style.getForeground().getBlue() != 0)) ||
                    (!font.toLowerCase().equals("arial")) ||
                    (style.getFontSize() != 10))
                    link = link + "</font>";


               link = link + (style.getUnderlineStyle() == 34 ? "</underline double-accounting>" : "");
               link = link + (style.getUnderlineStyle() == 33 ? "</underline single-accounting>" : "");
               link = link + (style.getUnderlineStyle() == 2 ? "</underline double>" : "");
               link = link + (style.getUnderlineStyle() == 1 ? "</u>" : "");

               link = link + (style.IsItalic() ?  "</i>" : "");
               link = link + (style.IsBold() ?    "</b>" : "");
               link = link + (xlsStyle.IsBold() ?       "<b>" : "");
               link = link + (xlsStyle.IsItalic() ?     "<i>" : "");

               link = link + (xlsStyle.getUnderlineStyle() == 1 ?                 "<u>" : "");
               link = link + (xlsStyle.getUnderlineStyle() == 2 ?                 "<underline double>" : "");
               link = link + (xlsStyle.getUnderlineStyle() == 33 ?      "<underline single-accounting>" : "");
               link = link + (xlsStyle.getUnderlineStyle() == 34 ?      "<underline double-accounting>" : "");

               font = xlsStyle.getFont();
               if(font.equals("BODY") || font.equals("HEADINGS")){font="Arial"; if(xlsStyle.getFontSize()==11){xlsStyle.setFontSize(10);}}
               if ((xlsStyle.getForeground()!=null && (xlsStyle.getForeground().getRed() != 0 ||
                    xlsStyle.getForeground().getGreen() != 0 ||
                    xlsStyle.getForeground().getBlue() != 0)) ||
                    (!font.toLowerCase().equals("arial")) ||
                    (xlsStyle.getFontSize() != 10)) {
                  link = link + "<font";
                  if(xlsStyle.getForeground()!=null && (xlsStyle.getForeground().getRed() != 0 ||
                     xlsStyle.getForeground().getGreen() != 0 ||
                     xlsStyle.getForeground().getBlue() != 0)){
                       link = link + " color=" + ColorConversion.toHtml(xlsStyle.getForeground());
                  }
                  if(!font.toLowerCase().equals("arial"))
                     link = link + " face=\"" + font + "\"";

                  if(xlsStyle.getFontSize() != 10){
                     link = link + " size=\"" + xlsStyle.getFontSize() + "pt\"";
                  }

                  link = link + ">";
               }

               result = result + link;
            }
            else if (child.getTagName().toLowerCase().equals("sub"))
               result = result+"</sub>";
            else if (child.getTagName().toLowerCase().equals("sup"))
               result = result+"</sup>";
            else if (child.getTagName().toLowerCase().equals("s") ||
                     child.getTagName().toLowerCase().equals("strike"))
               result = result+"</s>";
            else if (child.getTagName().toLowerCase().equals("u"))
               result = result+"</u>";
            else if (child.getTagName().toLowerCase().equals("i"))
               result = result+"</i>";
            else if (child.getTagName().toLowerCase().equals("b") ||
                     child.getTagName().toLowerCase().equals("strong"))
               result = result+"</b>";
         }
      }
     
      // Concatenated text and markers for all children, in order.
      return result;
   }

   /**
    * Looks only at the first child, so the node must have at least one child. When that child is a
    * span, its style is derived as in toHtml and the span is rendered with it. Unlike toHtml, no
    * font or formatting markers are placed around the output; the caller gets the style instead.
    * The returned array holds the String first and the ExcelStyle second; when the first child is
    * not a span they are "" and null.
    */
   public Object[] spanStyles(HtmlTokenizer parser, ExcelStyle xlsStyle, int [] reader){
      String result = "";

      int nrInnerChildren = 1;

      HtmlTag child;
      ExcelStyle style = null;

      for (int i=0; i<nrInnerChildren; i++){
         child = children.get(i);

         if (child.getTagName().toLowerCase().equals("span")){
              style = HtmlConversion.getStyle(child, parser, xlsStyle.Clone(), reader);
              style.setBold(style.IsBold());
              style.setItalic(style.IsItalic());
              style.setUnderlineStyle(style.getUnderlineStyle());

              String font = style.getFont();
              // As in toHtml, a BODY or HEADINGS font with size 11 has its size set to 10 on the
              // derived style.
              if(font.equals("BODY") || font.equals("HEADINGS")){font="Arial"; if(style.getFontSize()==11){style.setFontSize(10);}}
              if ((style.getForeground()!=null && (style.getForeground().getRed() != 0||
                    style.getForeground().getGreen() != 0||
                    style.getForeground().getBlue() != 0)) ||
                    (!font.toLowerCase().equals("arial")) ||
                    (style.getFontSize() != 10)){
                    if(style.getForeground()!=null && (style.getForeground().getRed() != 0||
                        style.getForeground().getGreen() != 0||
                        style.getForeground().getBlue() != 0)){
                       style.setForeground(style.getForeground());
                    }
                    if(!font.toLowerCase().equals("arial"))
                       style.setFont(font);

                    if(style.getFontSize() != 10){
                       style.setFontSize(style.getFontSize());
                    }
                 }

            }

         if (child.getTagName().toLowerCase().equals("span")){
          // The span's content is rendered with the derived style, so nested spans inside it
          // compare against that style.
          result = result + child.toHtml(parser, style, reader);
         }
      }

      return new Object[]{result, style};
   }
   
   /**
    * False whenever no CSS has been parsed.
    */
   public boolean hasCssClass(String val) {
      if (getCssStyle() == null)
         return false;
      return getCssStyle().hasClass(val);
   }
   
   /**
    * A flag in the caller's array at this node's index decides first: with index 3 and mapThem[3]
    * == 1 the result is true whatever the CSS says. Otherwise the parsed CSS list decides, and
    * with no CSS the result is false.
    */
   public boolean isMarked(int [] mapThem){
      if (getIndex() != -1) {
         if (mapThem[getIndex()] == 1)
            return true;
      }
      
      if (getCssStyle() == null) {
         return false;
      }
      
      return getCssStyle().isMarked();
   }
   
   /**
    * The display value is compared after lower-casing, so "NONE" hides the node, but a value such
    * as "none !important" does not.
    */
   public boolean isHiddenDisplay(int [] hideThem) {
       if (getIndex() != -1) {
          if (hideThem[getIndex()] == 1)
             return true;
       }
       
       // hidden through the "display: none" style
       if (cssStyle != null && cssStyle.contains("display"))
          if (cssStyle.get("display").getValue().toLowerCase().equals("none"))
             return true;
       
       return false;
   }
   
   /**
    * Sources in order of precedence: a CSS height that is a length, unless the node is marked in
    * mapTrsWithTds; then rowHeights at the index when mapIndex flags it; then prop5 as an integer.
    * An empty prop5 gives 0, and -1 means no height was found.
    */
   public int getHeight(int [] rowHeights, int [] mapIndex, int [] mapTrsWithTds) {
      String auxString = "";
      
      //the css height takes precedence over the other sources; points are converted to pixels
      if (cssStyle != null && cssStyle.contains("height") &&
          !isMarked(mapTrsWithTds)) {
         auxString = cssStyle.get("height").getValue();
         if (HtmlConversion.isLength(auxString)) {
            // If toPoints yields 15 for "15pt", then 15 * 1.3333333 = 19.9999995, which rounds to
            // 20 pixels. A height that is not a length falls through to the later sources.
            return (int) Math.round(HtmlConversion.toPoints(auxString) * 1.3333333);
         }
      }
      
      if (getIndex() != -1) {
         if (mapIndex[getIndex()] == 1)
            return rowHeights[getIndex()];
      }
      if (getProp5() != null) {
         auxString = getProp5();
         
         if (auxString.length() == 0)
            return 0;
         
         // A prop5 that IsInteger rejects, or that fails to parse (for example, one too large for
         // an int), ends at -1.
         if (ByteConversion.IsInteger(auxString)) {
             try
             {
                 return Integer.parseInt(auxString);
             }
             catch (Exception e) {
                 return -1;
             }
         }
         
      }

      return -1;
   }
   
   /**
    * Has the same shape as isMarked, but the CSS fallback asks isFlagged instead.
    */
   public boolean isFlagged(int [] mapThem){
      if (getIndex() != -1 && mapThem[getIndex()] == 1)
         return true;
      
      if (getCssStyle() == null)
         return false;
      
      return getCssStyle().isFlagged();
   }

   /**
    * Sources in order of precedence: mso-width-alt, then width at the index when mapTrsWithTds
    * flags it, then a CSS width that is a length, then colWidths when mapColsWidth flags the
    * index, then the width attribute. Both CSS sources are skipped when the node is marked in
    * mapHiddenTds, and -1 means no width was found.
    */
   public int getWidth(int [] colWidths, int [] mapColsWidth, int [] width, int [] mapTrsWithTds, int [] mapHiddenTds) {
      String auxString = "";
      double d;
  
      if (cssStyle != null && cssStyle.contains("mso-width-alt") &&
          !isMarked(mapHiddenTds)) {
         auxString = cssStyle.get("mso-width-alt").getValue();
         if (ByteConversion.IsDouble(auxString)) {
            d = TextConversion.parseDouble(auxString);
            if (d < 0)
               return -1;
            // Divides by the constant and rounds: 3657 / 36.5703125 is about 99.999, which rounds
            // to 100. A negative value returns -1 instead.
            return (int) Math.round(d / 36.5703125);
         }
      }
      
      if (getIndex() != -1) {
         if (mapTrsWithTds[getIndex()] == 1) {
            return width[getIndex()];
         }
      }

      if (cssStyle != null && cssStyle.contains("width") &&
          !isMarked(mapHiddenTds)) {
         auxString = cssStyle.get("width").getValue();
         if (HtmlConversion.isLength(auxString)) {
            d = HtmlConversion.toPoints(auxString);
            if (d < 0)
               return -1;
            // If toPoints yields 75 for "75pt", then 75 * 1.3333333 is about 99.99999, which
            // rounds to 100.
            return (int) Math.round(d * 1.3333333);
         }
      }
      if (getIndex() != -1) {
         if (mapColsWidth[getIndex()] == 1) {
            return colWidths[getIndex()];
         }
      }
      if (hasAttribute("width")) {
         auxString = getAttributes().get("width").getValue();
         
         // An empty width attribute gives 0, while a value that IsInteger rejects falls through to
         // -1.
         if (auxString.length() == 0)
            return 0;
         
         if (ByteConversion.IsInteger(auxString)) {
             try
             {
                 return Integer.parseInt(auxString);
             }
             catch (Exception e) {
                 return -1;
             }
         }
         
      }
 
      return -1;
   }

   /**
    * A col takes its span attribute, and a td or th takes colspan; every other tag, or a missing
    * attribute, gives 1. Math.max clamps "0" and "-2" to 1, and non-integer or unparsable values
    * also give 1.
    */
   public int getColspan() {
      String what;
      
      if (tagName.toLowerCase().equals("col") && hasAttribute("span"))
         what = getAttributes().get("span").getValue();
      else
         if ((tagName.toLowerCase().equals("td") ||
              tagName.toLowerCase().equals("th")) &&
              hasAttribute("colspan"))
            what = getAttributes().get("colspan").getValue();
         else
            return 1;
      
      if (ByteConversion.IsInteger(what)) {
          try
          {
              return Math.max(1, Integer.parseInt(what));
          }
          catch (Exception e) {
              return 1;
          }
      }
      
      return 1;
   }

   /**
    * Follows the same rules as getColspan, but only td and th are considered and the rowspan
    * attribute is read.
    */
   public int getRowspan() {
      if (!tagName.toLowerCase().equals("td") &&
          !tagName.toLowerCase().equals("th"))
         return 1;
      
      if (!hasAttribute("rowspan"))
          return 1;
      
      if (ByteConversion.IsInteger(getAttributes().get("rowspan").getValue())) {
          try
          {
              return Math.max(1,Integer.parseInt(getAttributes().get("rowspan").getValue()));
          }
          catch (Exception e) {
              return 1;
          }
      }
      
      return 1;
   }

   /**
    * False when no attribute list exists, which is the case until createAttributes or the full
    * constructor supplies one.
    */
   public boolean hasAttribute(String val) {
      if (getAttributes() == null)
         return false;
      return getAttributes().contains(val);
   }
   
}
