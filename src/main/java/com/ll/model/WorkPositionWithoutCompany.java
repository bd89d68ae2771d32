/*
 * A WorkPosition shape whose company field is read as a plain string.
 */
package com.ll.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkPositionWithoutCompany extends WorkPosition {
    public String company;
}
