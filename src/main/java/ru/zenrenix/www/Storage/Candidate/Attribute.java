package ru.zenrenix.www.Storage.Candidate;

import com.google.gson.annotations.SerializedName;

/**
 * A record of the candidate REST API: a driver or car attribute, or a photo view. Equal by id.
 */
public class Attribute {
    public int id;
    @SerializedName("attributes")
    private AttrRecord attrRecord;

    public AttrRecord getAttrRecord() {
        return attrRecord;
    }

    public void setAttrRecord(AttrRecord attrRecord) {
        this.attrRecord = attrRecord;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Attribute && ((Attribute) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
