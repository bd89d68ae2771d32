/*
 * Response with only the shared status and error message fields.
 */
package com.soldavio.response;

public class UploadResponse extends BaseResponse {

}
