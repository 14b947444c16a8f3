/*
 * Fills {name} placeholders in a template string by plain text replacement, one map entry at a
 * time.
 */
package com.quadarix.mapssdk;

import java.util.Map;

/**
 * A URI with {name} placeholders, filled from a map of values.
 */
public class URITemplate {
    private String template;

    /**
     * Sets the template, such as "https://host/api/state?topic={topic}".
     * @param template the template
     */
    public void setTemplate( String template ) {
        this.template = template;
    }

    /**
     * Puts each value in place of its {name}, as given; values must already be URL-encoded.
     * @param params the values by name
     * @return the URI
     */
    public String generate( Map<String, String> params ) {
        String uri = this.template;
        for ( Map.Entry<String, String> param : params.entrySet() ) {
            // String.replace swaps every occurrence, so with topic mapped to ds,
            // "...topic={topic}" becomes "...topic=ds". Placeholders that have no map entry stay
            // as written.
            uri = uri.replace( "{" + param.getKey() + "}", param.getValue() );
        }
        return uri;
    }
}
