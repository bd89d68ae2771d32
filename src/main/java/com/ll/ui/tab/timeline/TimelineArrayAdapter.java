/*
 * Binds timeline items into list rows of two layouts: forward rows and plain rows. For each row it
 * picks one content frame (image, video, link, post or login request) from the runtime type of the
 * item's object. A single shared video view is moved into whichever row's play button was tapped,
 * and its file is downloaded through a lazily started SpiceManager. Each download's listener
 * compares its captured row with playingPosition, so only the current row's download drives
 * playback and progress text, and scrolling that row out of view detaches the video. Avatar,
 * preview and play clicks are handled here; every other row control is tagged with its item and
 * handed to the listener given to the constructor.
 */
package com.ll.ui.tab.timeline;

import static com.ll.ui.frameworks.BaseFragment.populateText;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.ll.App;
import com.ll.R;
import com.ll.model.WorkPosition;
import com.ll.ui.adapters.BaseArrayAdapter;
import com.ll.ui.adapters.WorkPositionArrayAdapter;
import com.ll.ui.controllers.ImageFlowLinearLayoutController;
import com.ll.ui.controllers.TagController;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestProgressListener;
import com.octo.android.robospice.request.listener.RequestStatus;
import com.octo.android.robospice.request.simple.BigBinaryRequest;
import com.soldavio.network.VideoNetworkService;
import com.soldavio.response.TimelineResponse.Activitie2;
import com.soldavio.response.TimelineResponse.ActorObj;
import com.soldavio.response.TimelineResponse.SuperObject;
import com.soldavio.response.TimelineResponse.SuperObject.Activity;
import com.soldavio.response.TimelineResponse.SuperObject.Image;
import com.soldavio.response.TimelineResponse.SuperObject.Link;
import com.soldavio.response.TimelineResponse.SuperObject.PositionOffer;
import com.soldavio.response.TimelineResponse.SuperObject.PositionRecommended;
import com.soldavio.response.TimelineResponse.SuperObject.Post;
import com.soldavio.response.TimelineResponse.SuperObject.PreviewableObject;
import com.soldavio.response.TimelineResponse.SuperObject.UserLogin;
import com.soldavio.response.TimelineResponse.SuperObject.Video;
import com.soldavio.ui.photo.PhotoViewActivity;
import com.soldavio.widget.SquareVideoView;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import org.apmem.tools.layouts.FlowLayout;

/**
 * The adapter acts as both the click handler for avatar, preview and play views and the scroll
 * listener; the off-screen video stop in onScroll only happens if the list delivers scroll events
 * to this instance.
 */
public class TimelineArrayAdapter extends BaseArrayAdapter<Activitie2> implements OnClickListener,
		OnScrollListener {
	
	/** The debug scroll. */
	private static final boolean DEBUG_SCROLL = false;
	
	/** The tag. */
	private static final String TAG = TimelineArrayAdapter.class.getSimpleName();
	
	/** The video view. */
	private SquareVideoView videoView;
	
	/** The controller. */
	private MediaController controller;
	
	/** The playing position. */
	private Integer playingPosition = -1;
	
	/** The spice manager. */
	private SpiceManager spiceManager = new SpiceManager(VideoNetworkService.class);
	
	/** The on click listener. */
	private OnClickListener onClickListener;
	
	private LayoutInflater inflater;
	
	public TimelineArrayAdapter(Context context, OnClickListener onClickListener) {
		super(context);
		this.onClickListener = onClickListener;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getItemViewType(int position) {
		// Type 1 marks forward rows. Keeping the types in 0..1 makes ListView recycle a
		// convertView only into a row with the same layout, which bindView relies on because the
		// forward text views exist only in the forward layout.
		return Activitie2.VERB_FORWARD.equals(getItem(position).verb) ? 1 : 0;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must match the two values returned by getItemViewType.
		return 2;
	}
	
	/**
	 * Gets the video spice manager.
	 *
	 * @return the video spice manager
	 */
	protected SpiceManager getVideoSpiceManager() {
		// Started on demand with the adapter's context; later calls reuse the running manager.
		if (!spiceManager.isStarted()) {
			spiceManager.start(getContext());
		}
		return spiceManager;
	}
	
	@SuppressWarnings("deprecation")
	void attachVideoView(final ViewGroup mediaContainer) {
		// Fills the container so the video covers the preview image. The view must have no parent
		// here, so onClick detaches it first whenever it already exists.
		mediaContainer.addView(videoView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Un attach video view.
	 */
	@SuppressWarnings("deprecation")
	public void unAttachVideoView() {
		// Playback stops only while the view is attached; resetting playingPosition
		// unconditionally makes every pending DownloadListener stale, so late callbacks are
		// ignored.
		if (videoView != null && videoView.getParent() != null) {
			videoView.stopPlayback();
			((ViewGroup) videoView.getParent()).removeView(videoView);
		}
		playingPosition = -1;
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id, and the tags read below are the ones bindView set on the same
		// views.
		switch (v.getId()) {
		case R.id.imageViewAvatar:
			Activitie2 item = (Activitie2) v.getTag();
			// the avatar shown: on forward rows the forwarded post's actor (bindView)
			ActorObj actor = Activitie2.VERB_FORWARD.equals(item.verb) && item.object instanceof Activity ? ((Activity) item.object).actor : item.actor;
			// The actor's id is used when present, otherwise its _id.
			UserDetailEditActivity.actionEdit(getContext(), actor.id != null ? actor.id : actor._id);
			break;
		case R.id.imageViewPreview: {
			item = (Activitie2) v.getTag();
			String uri = null;
			// Only objects that can produce a preview URL open the photo viewer; for any other
			// object the tap does nothing.
			if (item.object instanceof PreviewableObject) {
				PreviewableObject object = (PreviewableObject) item.object;
				uri = object.makePreviewUrl(0);
			}
			if (uri != null) {
				PhotoViewActivity.actionView(getContext(), uri);
			}
		}
			break;
		case R.id.imageButtonPlay: {
			// bindView stores the Video as the default tag and the row position under the key
			// R.id.imageButtonPlay.
			Video video = (Video) v.getTag();
			final Integer newPosition = (Integer) v.getTag(R.id.imageButtonPlay);
			// Same view
			if (playingPosition != null && playingPosition.equals(newPosition)) {
				if (videoView.isPlaying()) {
					videoView.pause();
				} else {
					videoView.start();
				}
				break;
			}
			// The play button's parent is the row's video container, and the shared video view is
			// placed into it.
			final RelativeLayout mediaContainer = (RelativeLayout) v.getParent();
			if (videoView == null) {
				videoView = new SquareVideoView(getContext());
			} else {
				// Removes the video from the previous row and resets playingPosition before the
				// new position is recorded.
				unAttachVideoView(); // detach it somewhere else
			}
			attachVideoView(mediaContainer);
			
			// Only the first URL of the video is downloaded.
			final String url = video.urls[0];
			// Set before the listener is built, because the listener captures this value to
			// recognise itself as current.
			playingPosition = newPosition;
			SpiceManager spiceManager = getVideoSpiceManager();
			// The temporary file and the cache key are both derived from the URL, so repeated taps
			// on the same video share them.
			File videoTempFile = App.getOutputMediaVideoBuffFile(url);
			final String requestCacheKey = App.genVideoCacheKey(url);
			spiceManager.execute(new BigBinaryRequest(url, videoTempFile), requestCacheKey, 0L,
					new DownloadListener(playingPosition) {
				TextView textviewProgress;
				@Override
				public void onRequestSuccess(InputStream inputStream) {
					// Skips playback if the user has since tapped another row or scrolled this one
					// away.
					if (!isPlayingMe()) {
						return;
					}
					// Plays the file stored under the request's cache key rather than the returned
					// stream; if no such file exists, nothing plays.
					File videoBuffFile = VideoNetworkService.getInternalCacheFile(requestCacheKey);
					if (videoBuffFile != null) {
						videoView.setVideoPath(videoBuffFile.getAbsolutePath());
						videoView.requestFocus();
						videoView.setOnPreparedListener(new OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								// Raises the video above its siblings in the container, such as
								// the preview image and play button.
								videoView.getParent().bringChildToFront(videoView);
								videoView.start();
							}
						});
						videoView.setOnCompletionListener(new OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								// Loops the video from the start while this row is still the
								// selected one.
								if (isPlayingMe()) {
									videoView.seekTo(0);
									videoView.start();
								}
							}
						});
					}
				}
				
				@Override
				public void onRequestProgressUpdate(RequestProgress progress) {
					if (!isPlayingMe()) {
						return;
					}
					// The superclass only prints the progress value.
					super.onRequestProgressUpdate(progress);
					if (mediaContainer != null) {
						// The progress view is looked up once, on the first update, and then
						// reused.
						if (textviewProgress == null) {
							textviewProgress = (TextView) mediaContainer.findViewById(R.id.textViewProgress);
						}
						if (textviewProgress != null) {
							// Progress 0.42 gives "42 %"; the %2d width pads a single digit, so
							// 0.05 gives " 5 %".
							textviewProgress.setText(String.format("%2d %%",
									(int) (100 * progress.getProgress())));
							// Stays visible while the download runs and hides once the status is
							// COMPLETE.
							textviewProgress.setVisibility(!progress.getStatus().equals(RequestStatus.COMPLETE) ? View.VISIBLE
									: View.INVISIBLE);
						}
					}
				}
			});
		}
			break;
		default:
			break;
		}
	}
	
	protected boolean shouldShowCircleForItem(Activitie2 item) {
		return true;
	}
	
	private void userLog(String s) {
		Log.i(TAG, s);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (controller != null) {
			controller.hide();
		}
		if (playingPosition != null && playingPosition != -1) {
			// Converts the list's index to an adapter position by subtracting header rows. With 1
			// header, firstVisibleItem 3 and visibleItemCount 4, rows 2 to 5 are visible: position
			// 6 fails 2+4 <= 6, so the video stops, while position 5 keeps playing.
			int firstVisibleRow = firstVisibleItem - ((ListView) view).getHeaderViewsCount();
			if (firstVisibleRow > playingPosition || firstVisibleRow + visibleItemCount <= playingPosition) {
				userLog(String.format("onScroll: Moved out of view. Stop playing now (%d,%d,%d,%d)",
						((ListView) view).getHeaderViewsCount(), playingPosition, visibleItemCount,
						firstVisibleItem));
				unAttachVideoView();
			}
		}
	}
	
	/**
	 * Captures the row position current when the download starts; the anonymous subclass in
	 * onClick overrides the callbacks to drive playback and show progress.
	 */
	private class DownloadListener implements RequestListener<InputStream>, RequestProgressListener {
		private final Integer downloadingPosition;
		
		public DownloadListener(Integer downloadPosition) {
			downloadingPosition = downloadPosition;
		}
		
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// A failure is only printed; the video view stays attached and playingPosition is
			// unchanged.
			spiceException.printStackTrace();
			System.out.println("失败");
		}
		
		@Override
		public void onRequestSuccess(InputStream inputStream) {
			if (!isPlayingMe()) {
				return;
			}
			System.out.println("成功");
		}
		
		boolean isPlayingMe() {
			// After unAttachVideoView sets -1, this never matches, because captured positions are
			// real row indexes.
			return playingPosition != null && playingPosition.equals(downloadingPosition);
		}
		
		@Override
		public void onRequestProgressUpdate(RequestProgress progress) {
			if (!isPlayingMe()) {
				return;
			}
			System.out.println("下载中 " + progress.getProgress());
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view always comes from a row of the same view type, so its Holder fits this
		// row's layout.
		if (convertView == null) { // if it's not recycled, initialize some attributes
			convertView = newView(parent, position);
		}
		// The Holder was attached to the row in newView.
		Holder holder = (Holder) convertView.getTag();
		Activitie2 item = getItem(position);
		bindView(item, holder, position, convertView);
		return convertView;
	}
	
	protected View newView(ViewGroup parent, int position) {
		Holder holder = new Holder();
		View convertView;
		// Only the forward layout has the three forward text views; on plain rows those Holder
		// fields stay null, and bindView only touches them for type 1.
		if (getItemViewType(position) == 1) {
			convertView = inflater.inflate(R.layout.timeline_list_item_frame_forward, parent, false);
			holder.textViewForwardContent = (TextView) convertView.findViewById(R.id.textViewForwardContent);
			holder.textViewForwardPublishDate = (TextView) convertView.findViewById(R.id.textViewForwardPublishDate);
			holder.textViewForwardTitle = (TextView) convertView.findViewById(R.id.textViewForwardTitle);
		} else {
			convertView = inflater.inflate(R.layout.timeline_list_item_frame, parent, false);
		}
		holder.textViewDistance = (TextView) convertView.findViewById(R.id.textViewDistance);
		holder.buttonFollow = (Button) convertView.findViewById(R.id.buttonFollow);
		holder.buttonDel = convertView.findViewById(R.id.buttonDel);
		holder.contentFrame = (FrameLayout) convertView.findViewById(R.id.contentFrame);
		// The four content sub-frames sit inside contentFrame, and bindView shows at most one of
		// them per row.
		holder.contentFrameImage = (RelativeLayout) holder.contentFrame.findViewById(R.id.imageContainer);
		holder.contentFrameVideo = (RelativeLayout) holder.contentFrame.findViewById(R.id.videoContainer);
		holder.contentFrameLink = (TextView) holder.contentFrame.findViewById(R.id.textViewContentText);
		holder.contentFramePost = holder.contentFrame.findViewById(R.id.contentFramePost);
		holder.imageViewAvatar = (ImageView) convertView.findViewById(R.id.imageViewAvatar);
		holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
		holder.textViewPublishDate = (TextView) convertView.findViewById(R.id.textViewPublishDate);
		holder.buttonForward = (Button) convertView.findViewById(R.id.buttonForward);
		holder.buttonComment = (Button) convertView.findViewById(R.id.buttonComment);
		holder.buttonLike = (Button) convertView.findViewById(R.id.buttonLike);
		holder.buttonShare = (Button) convertView.findViewById(R.id.buttonShare);
		holder.textViewTitleInfo = (TextView) convertView.findViewById(R.id.textViewTitleInfo);
		holder.textViewDescription = (TextView) convertView.findViewById(R.id.textViewDescription);
		holder.imageButtonMediaType = (ImageButton) convertView.findViewById(R.id.imageButtonMediaType);
		holder.buttonReport = (Button) convertView.findViewById(R.id.buttonReport);
		holder.extraTextViewCity = (TextView) convertView.findViewById(R.id.textViewCity);
		holder.extraTextViewSalary = (TextView) convertView.findViewById(R.id.textViewSalary);
		holder.extraTextViewRequirement = (TextView) convertView.findViewById(R.id.textViewRequirement);
		// bindView uses the parent of this flow layout as the box for post extra details, toggling
		// its visibility and background.
		holder.tagController = new TagController((FlowLayout) convertView.findViewById(R.id.flowLayoutExtra));
		holder.dialogcloudbottom = convertView.findViewById(R.id.dialogcloudbottom);
		holder.buttonLogin = convertView.findViewById(R.id.buttonLogin);
		holder.imageFlowController = new ImageFlowLinearLayoutController(getContext(),
				(LinearLayout) convertView.findViewById(R.id.imageFlowContainer));
		// Each lookup is done once per inflated row; getView reads the Holder back from this tag
		// on every bind.
		convertView.setTag(holder);
		return convertView;
	}
	
	protected void bindView(Activitie2 item, Holder holder, int position, View convertView) {
		// On forward rows the header, date, avatar and content come from the inner activity, while
		// the outer item supplies the forwarder's name and the forward date.
		int itemViewType = getItemViewType(position);
		ActorObj actor = null;
		long published = 0;
		SuperObject mediaObject = null;
		String titleInfo = null;
		String description = null;
		// If a forward row's object is not an Activity, actor and mediaObject stay null, so the
		// title and date are blank and no content frame is changed.
		if (itemViewType == 1) {
			if (item.object instanceof Activity) {
				Activity activityObject = (Activity) item.object;
				populateText(holder.textViewForwardContent, activityObject.description, "");
				populateText(holder.textViewForwardPublishDate, formatDate(item.published), "");
				populateText(holder.textViewForwardTitle,
						(TextUtils.isEmpty(item.actor.name) ? "" : (item.actor.name + " "))
								+ "转发", "");
				actor = activityObject.actor;
				published = activityObject.published;
				mediaObject = activityObject.object;
				description = activityObject.description;
			}
		} else {
			actor = item.actor;
			published = item.published;
			mediaObject = item.object;
		}
		boolean showButtonFollow = false;
		boolean showButtonLogin = false;
		boolean showDialogCloudBottom = true;
		
		// Both location strings must be non-null or both parts stay empty. From each string, only
		// the first space-separated token is used.
		String locationRen = "";
		String currentLocation = "";
		if (actor != null) {
			if (actor.location != null && actor.current_location != null) {
				Iterator<String> iter = Splitter.on(" ").split(actor.location).iterator();
				if (iter.hasNext()) {
					String locFrom = iter.next();
					if (!TextUtils.isEmpty(locFrom)) {
						// The token is non-empty here, so length - 1 is at least 0 and this takes
						// the last character.
						String suffix = locFrom.substring(locFrom.length() - 1, locFrom.length());
						if (!TextUtils.isEmpty(suffix)) {
							// strip a trailing province/city marker
							if (suffix.equals("省") || suffix.equals("市")) {
								locFrom = locFrom.substring(0, locFrom.length() - 1);
							}
						}
						
						// A token "XY" whose last character is one of the two marker characters
						// becomes "X" before the suffix is added; any other token is kept whole.
						locationRen = locFrom + "人";
					}
				}
				iter = Splitter.on(" ").split(actor.current_location).iterator();
				if (iter.hasNext()) {
					String locFrom = iter.next();
					if (!TextUtils.isEmpty(locFrom)) {
						String suffix = locFrom.substring(locFrom.length() - 1, locFrom.length());
						if (!TextUtils.isEmpty(suffix)) {
							if (suffix.equals("省") || suffix.equals("市")) {
								locFrom = locFrom.substring(0, locFrom.length() - 1);
							}
						}
						currentLocation = "在 " + locFrom;
					}
				}
			}
		}
		String titleString = (actor == null ? "" : (actor.name + " "));
		// The Joiner always inserts the space, so two empty parts still give " ".
		String titleSubString = Joiner.on(" ").join(locationRen, currentLocation);
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(titleString
				+ titleSubString);
		// The gray colour and the 8-dip size span only the location part after the name; true in
		// the size span means the unit is dip.
		stringBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), titleString.length(), titleString
				.length() + titleSubString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		stringBuilder.setSpan(new AbsoluteSizeSpan(8, true), titleString.length(), titleString
				.length() + titleSubString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.textViewTitle.setText(stringBuilder);
		
		populateText(holder.textViewDistance, item.distance, "");
		// With no actor, the date is blank and the avatar below is loaded from an empty URL.
		populateText(holder.textViewPublishDate, actor == null ? "" : formatDate(published),
				"");
		
		ImageLoader.getInstance().displayImage(
				actor == null ? "" : actor.makePreviewUrl(), holder.imageViewAvatar, App.getDisplayImageOptionForUser(0));
		// The avatar is tagged with the whole item, and onClick chooses the inner actor again for
		// forward rows.
		holder.imageViewAvatar.setTag(item);
		holder.imageViewAvatar.setOnClickListener(this);
		
		// Each branch hides every frame before showing its own, so a recycled row keeps no frame
		// from its previous item.
		if (mediaObject != null) {
			if (mediaObject instanceof Image) {
				// Image
				holder.imageButtonMediaType.setImageResource(R.drawable.ic_mediatype_pic);
				Image object = (Image) mediaObject;
				holder.hideAllFrames();
				holder.contentFrameImage.setVisibility(View.VISIBLE);
				// Replaces any description taken from a forwarded activity with the media object's
				// own description.
				description = object.description;
				
				ImageView imageViewPreview = (ImageView) holder.contentFrameImage
						.findViewById(R.id.imageViewPreview);
				ImageLoader.getInstance().displayImage(object.makePreviewUrl(0),
						imageViewPreview);
				
				imageViewPreview.setTag(item);
				imageViewPreview.setOnClickListener(this);
			} else if (mediaObject instanceof Video) {
				// Video
				holder.imageButtonMediaType.setImageResource(R.drawable.ic_mediatype_video);
				Video object = (Video) mediaObject;
				holder.hideAllFrames();
				holder.contentFrameVideo.setVisibility(View.VISIBLE);
				description = object.description;
				ImageButton playbutton = (ImageButton) holder.contentFrameVideo
						.findViewById(R.id.imageButtonPlay);
				// Reset on every bind because recycled rows may carry another row's icon.
				playbutton.setImageResource(R.drawable.ic_play);
				playbutton.setTag(object);
				// Both tags are needed: onClick reads the Video from the default tag and the row
				// index from this key.
				playbutton.setTag(R.id.imageButtonPlay, position);
				playbutton.setOnClickListener(this);
				
				ImageView imageViewPreview = (ImageView) holder.contentFrameVideo
						.findViewById(R.id.imageViewPreview);
				ImageLoader.getInstance().displayImage(object.makePreviewUrl(0), imageViewPreview);
			} else if (mediaObject instanceof Link) {
				// Link
				holder.imageButtonMediaType.setImageResource(R.drawable.ic_mediatype_link);
				Link object = (Link) mediaObject;
				description = object.description;
				holder.hideAllFrames();
				holder.contentFrameLink.setVisibility(View.VISIBLE);
				// The link frame shows only the first URL, as plain text.
				holder.contentFrameLink.setText(object.urls[0]);
				
			} else if (mediaObject instanceof Post) {
				// Post
				boolean isPositionOffer = mediaObject instanceof PositionOffer;
				showButtonFollow = mediaObject instanceof PositionRecommended || isPositionOffer;
				showDialogCloudBottom = !showButtonFollow;
				
				// This keyed tag tells the outer listener whether the post is an offer; the follow
				// button's default tag is set to the item further down.
				holder.buttonFollow.setTag(R.id.buttonFollow, isPositionOffer);
				
				Post object = (Post) mediaObject;
				holder.hideAllFrames();
				holder.contentFramePost.setVisibility(View.VISIBLE);
				titleInfo = object.title;
				description = object.description;
				// The extra box is shown only when position data is present: the position name
				// goes into the city view and the company name into the requirement view, with ""
				// when there is no company.
				if (object.extra != null && object.extra.position != null) {
					((ViewGroup) holder.tagController.flowLayoutExtra.getParent())
							.setVisibility(View.VISIBLE);
					WorkPosition extra = object.extra.position;
					holder.extraTextViewCity.setText(extra.position_name);
					holder.extraTextViewSalary.setText(extra.position_salary);
					holder.extraTextViewRequirement.setText(
							extra.company != null ? extra.company.company_name : "");
					holder.tagController.populate(WorkPositionArrayAdapter.positionTags(extra.position_tags));
				} else {
					((ViewGroup) holder.tagController.flowLayoutExtra.getParent())
							.setVisibility(View.GONE);
				}
				// The background is rebuilt on each bind: a 1-dip light stroke, a light fill and a
				// 2-dip corner radius.
				GradientDrawable bg = new GradientDrawable();
				bg.setStroke((int) App.getDip1(), Color.parseColor("#eeeeee"));
				bg.setColor(Color.parseColor("#f8f8f8"));
				bg.setCornerRadius(2 * App.getDip1());
				((ViewGroup) holder.tagController.flowLayoutExtra.getParent()).setBackgroundDrawable(bg);
				
				ImageFlowLinearLayoutController imageFlowController = holder.imageFlowController;
				// Clearing when the post has no files keeps a recycled row from showing the
				// previous post's images.
				if (object.files != null && object.files.length > 0) {
					imageFlowController.putListAndPopulate(object.files, false);
				} else {
					imageFlowController.clear();
				}
			
			} else if (mediaObject instanceof UserLogin) {
				// 申请登录
				UserLogin obj = (UserLogin) mediaObject;
				// Login-request rows show no content frame, only title, description and the login
				// button.
				holder.hideAllFrames();
				titleInfo = obj.title;
				description = obj.description;
				showButtonLogin = true;
				showDialogCloudBottom = false;
				
			}
		}
		// Each counter button gets the item as its tag and the outer listener, with its count as
		// the text.
		TextView tv = holder.buttonForward;
		tv.setTag(item);
		tv.setOnClickListener(onClickListener);
		populateText(tv, String.valueOf(item.forward_count), "");
		
		tv = holder.buttonComment;
		tv.setTag(item);
		tv.setOnClickListener(onClickListener);
		populateText(tv, String.valueOf(item.comment_count), "");
		
		tv = holder.buttonLike;
		tv.setTag(item);
		tv.setOnClickListener(onClickListener);
		populateText(tv, String.valueOf(item.support_count), "");
		
		tv = holder.buttonShare;
		tv.setTag(item);
		tv.setOnClickListener(onClickListener);
		populateText(tv, String.valueOf(item.share_count), "");
		
		View view = holder.contentFrame;
		view.setTag(item);
		view.setOnClickListener(onClickListener);
		
		view = holder.contentFramePost;
		view.setTag(item);
		view.setOnClickListener(onClickListener);
		
		// Empty text collapses the view with GONE, so it takes no space.
		if (!TextUtils.isEmpty(titleInfo)) {
			holder.textViewTitleInfo.setText(titleInfo);
			holder.textViewTitleInfo.setVisibility(View.VISIBLE);
		} else {
			holder.textViewTitleInfo.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(description)) {
			holder.textViewDescription.setText(description);
			holder.textViewDescription.setVisibility(View.VISIBLE);
			holder.textViewDescription.setTextColor(Color.GRAY);
		} else {
			holder.textViewDescription.setVisibility(View.GONE);
		}
		
		if (showButtonFollow) {
			holder.buttonFollow.setTag(item);
			holder.buttonFollow.setOnClickListener(onClickListener);
			holder.buttonFollow.setVisibility(View.VISIBLE);
		} else {
			holder.buttonFollow.setVisibility(View.GONE);
		}
		
		if (showButtonLogin) {
			holder.buttonLogin.setTag(item);
			holder.buttonLogin.setOnClickListener(onClickListener);
			holder.buttonLogin.setVisibility(View.VISIBLE);
		} else {
			holder.buttonLogin.setVisibility(View.GONE);
		}
		
		// The bottom bubble is shown by default and hidden only for position posts and
		// login-request rows.
		holder.dialogcloudbottom.setVisibility(showDialogCloudBottom ? View.VISIBLE : View.GONE);
		
		// Delete and report buttons are always wired, whatever the item type.
		holder.buttonDel.setTag(item);
		holder.buttonDel.setOnClickListener(onClickListener);
		holder.buttonReport.setTag(item);
		holder.buttonReport.setOnClickListener(onClickListener);
		
	}
	
	private String formatDate(long time) {
		return App.formatDateFromNow(time);
	}
	
	/**
	 * Holds the views found once per inflated row; the forward fields are null on plain rows.
	 */
	protected class Holder {
		public ImageView imageViewAvatar;
		public TextView textViewTitle;
		public TextView textViewDistance;
		public TextView textViewPublishDate;
		public TextView textViewDescription;
		public TextView textViewForwardTitle;
		public TextView textViewForwardContent;
		public TextView textViewForwardPublishDate;
		public Button buttonForward;
		public Button buttonComment;
		public Button buttonLike;
		public Button buttonShare;
		public Button buttonFollow;
		public View buttonDel;
		public FrameLayout contentFrame;
		public ViewGroup contentFrameImage;
		public ViewGroup contentFrameVideo;
		public TextView contentFrameLink;
		public View contentFramePost;
		public TextView textViewTitleInfo;
		public ImageButton imageButtonMediaType;
		public Button buttonReport;
		public TextView extraTextViewCity;
		public TextView extraTextViewSalary;
		public TextView extraTextViewRequirement;
		public TagController tagController;
		public ImageFlowLinearLayoutController imageFlowController;
		public View dialogcloudbottom;
		public View buttonLogin;
		
		/**
		 * Null checks let this work even when a layout lacks one of the frames.
		 */
		public void hideAllFrames() {
			if (contentFrameImage != null)
				contentFrameImage.setVisibility(View.GONE);
			if (contentFrameVideo != null)
				contentFrameVideo.setVisibility(View.GONE);
			if (contentFrameLink != null)
				contentFrameLink.setVisibility(View.GONE);
			if (contentFramePost != null)
				contentFramePost.setVisibility(View.GONE);
		}
		
	}
}
