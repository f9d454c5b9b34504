/*
 * Extends AdState with the pelmevex workflow's URL-to-file substitution table, filled while assets
 * are queued for download, and an atomic asset counter.
 */
package com.pelmevex.android.workflow;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ad state for the "pelmevex" workflow. It holds the URL-to-local-file substitutions that
 * PelmeVexWorkflow.enrichHtml applies.
 */
public class PelmeVexAdState extends AdState {

    /**
     * A Hashtable rejects null keys and values, so addSubstitution throws NullPointerException on
     * a null URL or path.
     */
    private final Map<String, String> substitutions = new Hashtable<String, String>();
    
    public final AtomicInteger totalAssets = new AtomicInteger(0);

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public PelmeVexAdState(AdLoadRequestEvent request) {
        super(request, PelmeVexWorkflow.TYPE);
    }

    /**
     * Returns the live table, not a copy, so callers see later additions.
     */
    public Map<String, String> getSubstitutions() {
        return this.substitutions;
    }

    @Override
    public String getReplacedHtml() {
        return replacedHtml;
    }

    public void addSubstitution(String key, String value) {
        substitutions.put(key, "file://" + value);
    }
}
