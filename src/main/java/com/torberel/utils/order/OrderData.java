/*
 * Holds the fields of one order: naming and status strings, an optional file, a properties map, an
 * item list and a list of entries. Every string getter returns "" rather than null when its field
 * is unset, so callers can use the result directly. The notes field can come from the properties
 * map when it was never set.
 */
package com.torberel.utils.order;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JToolBar;

public class OrderData {

    /**
     * Stays null after the no-argument constructor until setProperties is called; getNotes checks
     * for that before reading the "Notes" key.
     */
    private Map properties = null;
    private ArrayList items = null;

    private String name = null;
    private String description = null;
    private String category = null;
    private String label = null;
    private String reference = null;
    private String status = null;
    private boolean enabled = false;

    private long delayMillis = 700;

    private String notes = null;

    private File file = null;

    private String orderNumber = null;

    private JToolBar toolBar = null;

    /**
     * Created with the object, so addEntry, getEntries and getEntryCount never meet null, unlike
     * items, which is null until setItems.
     */
    private ArrayList entries = new ArrayList();

    public OrderData (Map p) {
        properties = p;
    }

    public OrderData () {

    }

    public Map getProperties() {
        return properties;
    }

    public void setItems(ArrayList i) {
        items = i;
    }

    public ArrayList getItems() {
        return items;
    }

    public void setProperties (HashMap p) {
        properties = p;
    }

    public void setEnabled (boolean b) {
        enabled = b;
    }

    public boolean isEnabled () {
        return enabled;
    }

    public void setName (String s) {
        name = s;
    }

    public String getName () {
        return (name == null) ? "" : name;
    }

    public void setDescription (String d) {
        description = d;
    }

    public String getDescription () {
        return (description == null) ? "" : description;
    }

    public void setCategory (String c) {
        category = c;
    }

    public String getCategory () {
        return (category == null) ? "" : category;
    }

    public void setLabel (String l) {
        label = l;
    }

    public String getLabel () {
        return (label == null) ? "" : label;
    }

    public void setOrderNumber (String on) {
        orderNumber = on;
    }

    public String getOrderNumber () {
        return (orderNumber == null) ? "" : orderNumber;
    }

    public void setReference (String ref) {
        reference = ref;
    }

    public String getReference () {
        return (reference == null) ? "" : reference;
    }

    public void setFile (File f) {
        file = f;
    }

    public File getFile () {
        return file;
    }

    public void setStatus (String s) {
        status = s;
    }

    public String getStatus () {
        return (status == null) ? "" : status;
    }

    public void setDelayMillis (long d) {
        delayMillis = d;
    }

    public long getDelayMillis () {
        return delayMillis;
    }

    public void addEntry (ArrayList a) {
        entries.add(a);
    }

    public void clearEntries () {
        entries.clear();
    }
    
    /**
     * Returns the list object itself, so entries a caller adds or removes through it change
     * getEntryCount.
     */
    public ArrayList getEntries () {
        return entries;
    }

    public int getEntryCount () {
        return entries.size();
    }

    public void setNotes (String n) {
        notes = n;
    }

    /**
     * The looked-up value is stored into notes. For example, with notes unset and a "Notes" value
     * of "rush", the first call returns "rush", and later changes to the map are not seen unless
     * setNotes(null) clears it. A non-String value under "Notes" fails the cast with
     * ClassCastException.
     */
    public String getNotes () {
        // setNotes wins; the "Notes" property is read only when no notes were set
        if (notes == null && properties != null)
            notes = (String) properties.get("Notes");
        return (notes == null) ? "" : notes;
    }

}
