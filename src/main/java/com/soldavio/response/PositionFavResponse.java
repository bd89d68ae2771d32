/*
 * Response with no fields beyond the shared status and error message.
 */
package com.soldavio.response;

public class PositionFavResponse extends BaseResponse {

}
