/*
 * Response listing a user's favourite positions. Each entry carries both the position id and the
 * embedded Position record.
 */
package com.soldavio.response;

import com.soldavio.model.BaseModule;
import com.soldavio.model.Position;

public class FavPositionResponse extends BaseResponse {

	public FavPosition[] positions;

	public static class FavPosition extends BaseModule {
		public String user_id;
		public String position_id;
		public Position position;
	}
}
