/*
 * Records where a set of files was imported from: the folder, whether it was writable, a label and
 * a time stamp. The folder is the file itself if it is a directory, else its parent, and the label
 * is the name of the path's topmost ancestor. toXml writes an import-instance element holding an
 * original-folder child, with writeable and label attributes and the folder path as text, plus a
 * time-stamp child. The Element constructor reads the same shape back.
 */
package com.torberel.client;

import com.torberel.utils.XmlUtil;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportInstance {

   private File originalFolder = null;

   private boolean writeable = true;

   private String label = null;

   /**
    * Every constructor overwrites this; a parsed element without a time-stamp child gets 0.
    */
   private long timeStamp = -1;

   public static final String IMPORT_INSTANCE = "import-instance";

   private static final String ORIGINAL_FOLDER = "original-folder";

   private static final String WRITEABLE = "writeable";

   private static final String TIME_STAMP = "time-stamp";

   private static final String LABEL = "label";

   public ImportInstance(File file) {

      this.label = getRootName(file);

      this.writeable = checkWriteable(file);

      this.originalFolder = toFolder(file);

      this.timeStamp = System.currentTimeMillis();
   }

   /**
    * Same as the one-argument constructor, but it keeps the given time stamp instead of the
    * current time.
    */
   public ImportInstance(File file, long timeStamp) {

      this.label = getRootName(file);

      this.writeable = checkWriteable(file);

      this.originalFolder = toFolder(file);

      this.timeStamp = timeStamp;
   }

   public ImportInstance(Element element) {

      NodeList nl = element.getElementsByTagName(ORIGINAL_FOLDER);

      if (nl != null) {
         Element folderElement = (Element) nl.item(0);

         this.label = folderElement.getAttribute(ImportInstance.LABEL);

         String writeAttribute = folderElement.getAttribute(ImportInstance.WRITEABLE);

         // Only "true", in any letter case, sets writeable; any other attribute value reads as
         // false.
         if ("true".equalsIgnoreCase(writeAttribute)) {

            this.writeable = true;

         } else {

            this.writeable = false;
         }
      }

      String fileString = XmlUtil.getChildText(element, ORIGINAL_FOLDER);

      if (fileString == null) {
         this.originalFolder = null;
      } else {

         this.originalFolder = new File(fileString);
      }

      fileString = XmlUtil.getChildText(element, TIME_STAMP);

      if (fileString == null) {
         this.timeStamp = 0;
      } else {
         // Long.parseLong throws NumberFormatException if the text is not a whole number, so no
         // instance is built.
         this.timeStamp = Long.parseLong(fileString);
      }

   }

   private File toFolder(File file) {
      if (file.isDirectory()) {
         return file;
      }

      return file.getParentFile();
   }

   private boolean checkWriteable(File original) {

      if (original.isDirectory()) {
         return original.canWrite();
      }

      // For a plain file, the parent folder's write permission decides, matching the folder that
      // toFolder stores.
      return original.getParentFile().canWrite();
   }

   private String getRootName(File file) {

      File home = new File(file.toString());

      // Climbs parent links to the topmost ancestor: for the relative path photos/shoot/a.jpg the
      // loop stops at photos, and that name is returned.
      while (home.getParentFile() != null) {

         home = home.getParentFile();
      }

      return home.getName();
   }

   public boolean isWriteable() {

      return writeable;
   }

   public long getTimeStamp() {

      return timeStamp;
   }

   public String getLabel() {

      return label;

   }

   public File getOriginalFolder() {

      return originalFolder;
   }

   public void setOriginalFolder(File f) {

      this.originalFolder = f;
   }

   public org.w3c.dom.Element toXml(Document doc) {

      Element instanceElement = doc.createElement(IMPORT_INSTANCE);

      Element folderElement = doc.createElement(ORIGINAL_FOLDER);

      folderElement.setAttribute(WRITEABLE, String.valueOf(writeable));

      folderElement.setAttribute(LABEL, label);

      // With no folder, original-folder is written with its attributes only and no text.
      if (originalFolder != null) {
         Node originalFolderNode = doc.createTextNode(originalFolder.getAbsolutePath());
         folderElement.appendChild(originalFolderNode);
      }

      instanceElement.appendChild(folderElement);

      // add time stamp
      instanceElement.appendChild(XmlUtil.createTextElement(doc, TIME_STAMP, String.valueOf(timeStamp)));

      return instanceElement;
   }
}
