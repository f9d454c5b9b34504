/*
 * Base type for manifest ad sources, holding the fields every source type shares: a type string
 * plus an optional template id and order. Subclasses call super.read and super.toJSON first and
 * then handle their own keys, so both methods must be extended rather than replaced. read needs
 * "source_type" and treats the other two keys as optional. toJSON writes an optional key only when
 * its field is set, so a missing key stays missing after a round trip.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.JSONReader;
import com.pelmevex.android.service.StringifiedJSON;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdSource implements JSONReader, StringifiedJSON, Serializable {
    private static final long serialVersionUID = -4387476271091754325L;
    private Long templateId;
    private String sourceType;
    /**
     * Stays null when the JSON has no "source_order". toJSON then leaves the key out.
     */
    private Long sourceOrder;

    public AdSource() {
    }

    public AdSource(final String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getTemplateId() {
        return this.templateId;
    }

    public String getSourceType() {
        return this.sourceType;
    }

    /**
     * Unboxes the stored Long, so a "source_order" must have been read before this is called.
     */
    public long getSourceOrder() {
        return this.sourceOrder;
    }

    public void toJSON(final JSONObject json) throws JSONException {
        json.put("source_type", this.sourceType);
        if (this.templateId != null) {
            json.put("template_id", this.templateId);
        }
        if (this.sourceOrder != null) {
            json.put("source_order", this.sourceOrder);
        }
    }

    /**
     * getString throws JSONException when "source_type" is absent. When an optional key is absent,
     * the field keeps whatever value it already held.
     */
    public void read(final JSONObject json) throws JSONException {
        this.sourceType = json.getString("source_type");
        if (json.has("template_id")) {
            this.templateId = json.getLong("template_id");

        }
        if (json.has("source_order")) {
            this.sourceOrder = json.getLong("source_order");

        }
    }

    public JSONObject toJSON() throws JSONException {
        final JSONObject o = new JSONObject();
        this.toJSON(o);
        return o;
    }

    @Override
    public String toString() {
        try {
            return this.toJSON().toString();
        }
        catch (final JSONException e) {
            // Returned instead of propagating the exception, so logging an AdSource never throws.
            return "<invalid json>";
        }
    }


    /**
     * Sorts the highest order first. For orders 3 and 7, compare(s1=3, s2=7) returns 7 - 3 = 4,
     * which is positive, so 7 sorts before 3.
     */
    public static Comparator<AdSource> AdSourceSourceOrderComparer = new Comparator<AdSource>() {

        @Override
        public int compare(final AdSource s1, final AdSource s2) {
            final long sourceOrder1 = s1.getSourceOrder();
            final long sourceOrder2 =  s2.getSourceOrder();

            // descending by source order
            return (int) sourceOrder2 - (int) sourceOrder1;
        }};
}
