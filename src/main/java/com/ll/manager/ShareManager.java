package com.ll.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.google.common.collect.ImmutableMap;
import com.ll.App;
import com.ll.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

public class ShareManager {
    private static ShareManager instance;
    private static final String TAG = ShareManager.class.getSimpleName();

	static String FILE_NAME      		  = "ll.jpg";
    
    private String imagePath				   = "/sdcard/ll.png";

    private String initPlatform = null;
    
	/** 待处理的分享事件列表 */
	private final LinkedList<ShareEvent> pendingEvents = new LinkedList<ShareEvent>();
	
	public static ShareManager get () {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }
	
	public LinkedList<ShareEvent> getPendingEvents () {
        return this.pendingEvents;
    }
    
    public void SetInitPlatform (String userPlatform) {
        if (SinaWeibo.NAME.equals(userPlatform)) {
            initPlatform = SinaWeibo.NAME;
        } else if (Wechat.NAME.equals(userPlatform)) {
            initPlatform = Wechat.NAME;
        } else if (WechatMoments.NAME.equals(userPlatform)) {
            initPlatform = WechatMoments.NAME;
        } else if (WechatFavorite.NAME.equals(userPlatform)) {
            initPlatform = WechatFavorite.NAME;
        } else if (QQ.NAME.equals(userPlatform)) {
            initPlatform = QQ.NAME;
        } else if (QZone.NAME.equals(userPlatform)) {
            initPlatform = QZone.NAME;
        } else {
            initPlatform = null;
        }
    }
    
	@SuppressWarnings("deprecation")
	public void share (Activity context, final String title, final String content, final String url) {
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权  
		oks.disableSSOWhenAuthorize();  
	                 // 分享时Notification的图标和文字     
		 oks.setNotification(R.drawable.ic_launcher, getContext().getString(R.string.app_name));  
		// title标题   
		 oks.setTitle(title); 
		// titleUrl跳转链接   
		 oks.setTitleUrl(url);
		 
		 
		 // text是分享文本  
		 oks.setText(content); 

		 // imagePath是图片的本地路径  
		 oks.setImagePath(imagePath);

		 oks.setUrl(url);

		 // comment是我对这条分享的评论  
		 oks.setComment("分享"); 

		 // site是分享此内容的网站名称  
		 oks.setSite(getContext().getString(R.string.app_name));

		 // siteUrl是分享此内容的网站地址  
		 oks.setSiteUrl(url);
		 
		 oks.setSilent(true);
		 
		 // 设置分享直接分享到哪个平台 
		 if(this.initPlatform != null)
			 oks.setPlatform(this.initPlatform);

		 oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

			 @Override
			 public void onShare(Platform platform, Platform.ShareParams paramsToShare) {  
				 // 新浪微博的文本附加链接  
				 if (SinaWeibo.NAME.equals(platform.getName())) {  
					 paramsToShare.setText(title + " " + url);  
				 }  
			 }  
		 });

		 oks.setCallback(new PlatformActionListener() {
			 @Override
			 public void onComplete(Platform platform, int action, HashMap<String, Object> result) {

				 Log.i(TAG, "onComplete");
				 synchronized (pendingEvents) {
					 ShareEvent event = new ShareEvent(platform.getName(), "success");
					 pendingEvents.addLast(event);
					 EventBus.getDefault().postSticky(event);
				 }
			 }

			 @Override
			 public void onError(Platform platform, int action, Throwable throwable) {

				 Log.i(TAG, "onError");
				 synchronized (pendingEvents) {
					 ShareEvent event = new ShareEvent(platform.getName(), "failed");
					 pendingEvents.addLast(event);
					 EventBus.getDefault().postSticky(event);
				 }
			 }

			 @Override
			 public void onCancel(Platform platform, int action) {

				 Log.i(TAG, "onCancel");
			 }
		 });
		// 启动分享GUI   
		 oks.show(context);  
	}
	
	public static class ShareEvent {
        public final String name;
        public final String status;

        public ShareEvent(String name, String status) {
            this.name = name;
            this.status = status;
        }

        public String parseShareType() {
            return nameTypeMap.get(name);
        }

        ImmutableMap<String, String> nameTypeMap = ImmutableMap.<String, String>builder()
                .put(SinaWeibo.NAME, "ShareTypeSinaWeibo")
                .put(Wechat.NAME, "ShareTypeWeixiSession")
                .put(WechatMoments.NAME, "ShareTypeWeixiTimeline")
                .put(WechatFavorite.NAME, "ShareTypeWeixiFav")
                .put(QQ.NAME, "ShareTypeQQ")
                .put(QZone.NAME, "ShareTypeQQSpace")
                .build();
    }
    
	private Context getContext() {  
        return App.getInstance();
	}
   
   public void config3rdParty(){
       try (InputStream bmPath = getContext().getAssets().open("ic_launcher.png")) {
		Bitmap map = BitmapFactory.decodeStream(bmPath);
		initImagePath(getContext(), map);
	} catch (IOException e) {
		e.printStackTrace();
	}
       
   }
   public void initImagePath(Context context, Bitmap bm) {
       if (bm == null) {
           imagePath = null;
           return;
       }
       try {
           String cachePath = cn.sharesdk.framework.utils.R.getCachePath(context, null);
           File file = new File(cachePath, FILE_NAME);
           imagePath = file.getAbsolutePath();
           if (file.exists()) {
               file.delete();
           }
           if (!file.exists()) {
               file.createNewFile();
               FileOutputStream fos = new FileOutputStream(file);
               bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
               fos.flush();
               fos.close();
           }
       } catch(Throwable t) {
           t.printStackTrace();
           imagePath = null;
       }
   }
}
