/*
 * Response body carrying Position entries, deserialized with Jackson while ignoring any JSON
 * fields it does not declare.
 */
package com.ll.response;

import com.soldavio.model.Position;
import com.soldavio.response.BaseResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PositionResponse extends BaseResponse {
	public Position[] positions;
}
