/*
 * Timeline response holding a user plus an array of Activitie2 entries. Each entry has an actor, a
 * verb, counters and a polymorphic object. Jackson picks the object's SuperObject subclass by
 * matching its "objectType" property against @JsonTypeName, and uses Activity when the property is
 * missing. Activity itself holds another object, so entries can nest. Image and Video share
 * PreviewableObject's urls and turn one of them into a preview link through CloudManager.
 */
package com.soldavio.response;

import com.ll.model.FriendUser;
import com.ll.model.WorkPosition;
import com.soldavio.cloud.CloudManager;
import com.soldavio.model.BaseModule;
import com.soldavio.model.User;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeName;

public class TimelineResponse extends BaseResponse {

	public static String VIDEO_CONV_SUFIX = "?avthumb/mp4/vcodec/libx264/r/24/acodec/libfaac";

	public User user;

	public Activitie2[] activities;

	/**
	 * Actor shown on an entry. objectType starts as "person" and keeps that value unless the JSON
	 * supplies another.
	 */
	public static class ActorObj extends BaseModule {
		public String id;
		public String name;
		public String photo;
		public String location;
		public String current_location;
		public String objectType = "person";

		/**
		 * Passes photo to CloudManager's resize helper and returns the resulting link.
		 */
		public String makePreviewUrl() {
			return CloudManager.makeResizeImageUrl(photo);
		}
	}

	/**
	 * Top-level timeline entry. Unlike SuperObject.Activity, it extends BaseModule and adds gps
	 * and distance.
	 */
	public static class Activitie2 extends BaseModule {
		public static final String VERB_FORWARD = "forward";
		public static final String VERB_PUBLISH = "publish";

		public ActorObj actor;
		public String verb;
		public SuperObject object;
		public int forward_count;
		public int comment_count;
		public int share_count;
		public int support_count;
		public long published;
		public FriendUser.Gps gps;
		public String distance;
	}

	@JsonSubTypes({ @JsonSubTypes.Type(value = SuperObject.Link.class),
			@JsonSubTypes.Type(value = SuperObject.Image.class),
			@JsonSubTypes.Type(value = SuperObject.Video.class),
			@JsonSubTypes.Type(value = SuperObject.Activity.class),
			@JsonSubTypes.Type(value = SuperObject.Post.class),
			@JsonSubTypes.Type(value = SuperObject.PositionRecommended.class),
			@JsonSubTypes.Type(value = SuperObject.PositionOffer.class),
			@JsonSubTypes.Type(value = SuperObject.UserLogin.class) })
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "objectType", defaultImpl = SuperObject.Activity.class)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static abstract class SuperObject {

		// Each subclass returns its OBJECT_TYPE, which equals its @JsonTypeName; @JsonIgnore keeps
		// the method out of binding.
		@JsonIgnore
		public abstract String parseObjectType();

		// Has the same description, tag and urls fields as PreviewableObject, but no preview
		// method.
		@JsonTypeName("link")
		public static class Link extends SuperObject {

			public static final String OBJECT_TYPE = "link";

			@Override
			public String parseObjectType() {
				return OBJECT_TYPE;
			}

			public String description;
			public String tag;
			public String[] urls;
		}

		@JsonTypeName("image")
		public static class Image extends PreviewableObject {
			public static final String OBJECT_TYPE = "image";

			@Override
			public String parseObjectType() {
				return OBJECT_TYPE;
			}

			/**
			 * index must lie within urls. The chosen url goes to the image resize helper; Video
			 * sends it to the video preview helper instead.
			 */
			@Override
			public String makePreviewUrl(int index) {
				return CloudManager.makeResizeImageUrl(urls[index]);
			}

		}

		@JsonTypeName("video")
		public static class Video extends PreviewableObject {

			public static final String OBJECT_TYPE = "video";

			@Override
			public String makePreviewUrl(int index) {
				return CloudManager.makeVideoPreviewUrl(urls[index]);
			}

			@Override
			public String parseObjectType() {
				return OBJECT_TYPE;
			}

		}

		// Abstract base of Image and Video with no type name of its own.
		public static abstract class PreviewableObject extends SuperObject {
			public String description;
			public String tag;
			public String[] urls;

			public abstract String makePreviewUrl(int index);

		}

		// Also the fallback type. Its object field nests another SuperObject, resolved by the same
		// objectType rule.
		@JsonTypeName("activity")
		public static class Activity extends SuperObject {

			public static final String OBJECT_TYPE = "activity";

			public ActorObj	actor;
			public SuperObject object;
			public int forward_count;
			public int comment_count;
			public int share_count;
			public String verb;
			public int support_count;
			public long	published;
			public String description;

			@Override
			public String parseObjectType() {
				return OBJECT_TYPE;
			}

		}

		// Carries a title, a description, a typed position reference in extra and attached cloud
		// files.
		@JsonTypeName("Post")
		public static class Post extends SuperObject {

			public static final String OBJECT_TYPE = "Post";
			public String 		title;
			public String 		description;
			public TypedPosition extra;
			public CloudFile[]	files;

			@Override
			public String parseObjectType() {
				return OBJECT_TYPE;
			}

			public static class CloudFile {
				public String	file_url;
				public String	file_type;
			}

			/**
			 * Refers to a position both by id and by an embedded WorkPosition; type holds the
			 * reference kind as text.
			 */
			public static class TypedPosition extends BaseModule {
				public String type;

				public String position_id;

				public WorkPosition	position;

			}
		}

		// Post subtype that changes only the type id and keeps all of Post's fields.
		@JsonTypeName("PositionRecommend")
		public static class PositionRecommended extends Post {

			public static final String OBJECT_TYPE = "PositionRecommend";

			@Override
			public String parseObjectType() {
				return OBJECT_TYPE;
			}

		}

		@JsonTypeName("PositionOffer")
		public static class PositionOffer extends Post {

			public static final String	OBJECT_TYPE	= "PositionOffer";

			@Override
			public String parseObjectType() {
				return OBJECT_TYPE;
			}
		}

		// Has title, description and files like Post, but extra stays an untyped map.
		@JsonTypeName("UserLogin")
		public static class UserLogin extends SuperObject {
			public static final String OBJECT_TYPE = "UserLogin";

			public String			description;
			public Post.CloudFile[]	files;
			public String			title;
			public Map<String, Object> extra;

			@Override
			public String parseObjectType() {
				return OBJECT_TYPE;
			}

		}
	}

}
