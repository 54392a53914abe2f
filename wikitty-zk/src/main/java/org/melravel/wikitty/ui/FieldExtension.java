/*
 * Holds a field's type, name and owning wikitty extension as one mutable value for the UI layer.
 * Each part is set by the constructor, can be replaced through its setter and is read back through
 * its getter, with no checks, so nulls are stored as given.
 */
package org.melravel.wikitty.ui;

import org.melravel.wikitty.FieldType;
import org.melravel.wikitty.WikittyExtension;

public class FieldExtension {

    protected FieldType _fieldType;
    protected String _name;
    protected WikittyExtension _wikiExtension;

    /**
     * Parameters arrive as type, name, extension, which is not the order the matching getters and
     * setters list them.
     */
    public FieldExtension(FieldType fieldType, String name, WikittyExtension ext) {
        _name = name;
        _fieldType = fieldType;
        _wikiExtension = ext;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setType(FieldType type) {
        _fieldType = type;
    }

    public void setWikittyExtension(WikittyExtension ext) {
        _wikiExtension = ext;
    }

    public String getName() {
        return _name;
    }

    public FieldType getFieldType() {
        return _fieldType;
    }

    public WikittyExtension getWikittyExtension() {
        return _wikiExtension;
    }

}
