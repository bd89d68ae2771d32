/*
 * Schedules image loads for ImageSwitcher views. Each bind shows a placeholder and serves the
 * bitmap from an in-memory ImageCache when it is there; otherwise it queues the Image and runs a
 * LoaderRunnable on a five-thread pool. The worker fetches through HttpImageGetter and stores the
 * result in the cache keyed by the image path. It then finds the views still waiting for that
 * image and posts a message to ViewSetHandler on the main looper, which binds from the cache.
 * mLoadingImages keeps one download per image at a time, mPendingImages holds queued work,
 * mLoadingTasks maps each view to the image it waits for, and each view's tag records its latest
 * request.
 */
package com.ll.library.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片管理器, 此类管理所有待读取图片的信息.<br>
 * 1. 缓存的清理 2. 图片加载的调度
 */
public final class ImageManager {

    /**
     * Despite the name, this acts as a floor: the constructor never sizes the cache below it.
     */
    public final static int MAX_CACHE_SIZE = 30 * 1024 * 1024;// 图片最大缓存
    final static float CACHE_PER = 0.4f;
    private final static int POOL_COUNT = 5;

    private ImageCache cache;
    private ViewSetHandler phandler;
    private Context ctx;
    private final HashSet<Image> mPendingImages;
    private final HashSet<Image> mLoadingImages;
    private final ConcurrentHashMap<ImageSwitcher, Image> mLoadingTasks;
    private ExecutorService mExecutor; // 线程池

    private static ImageManager instance;

    /**
     * The actual constructor
     */
    public ImageManager(Context ctx) {
        mPendingImages = new HashSet<Image>();
        mLoadingImages = new HashSet<Image>();
        mLoadingTasks = new ConcurrentHashMap<ImageSwitcher, Image>();

        this.ctx = ctx;
        // 独占应用程序40%的内存作为图片内存(图片占用的内存空间), 开发者可适当修改此比例:
        int size = (int) (Runtime.getRuntime().totalMemory() * CACHE_PER);
        if (size < MAX_CACHE_SIZE) {
            size = MAX_CACHE_SIZE;
        }
        cache = new ImageCache(size);
        mExecutor = Executors.newFixedThreadPool(POOL_COUNT);
        // Handler bound to the main looper, so view updates requested from worker threads run on
        // the UI thread.
        phandler = new ViewSetHandler(ctx.getMainLooper());
    }

    /**
     * Only the first call creates the instance and later contexts are ignored; getInstance returns
     * null until Init has run.
     */
    public static void Init(Context ctx) {
        if (instance == null) {
            instance = new ImageManager(ctx);
        }
    }

    public static ImageManager getInstance() {
        return instance;
    }

    /**
     * 绑定图片
     *
     * @param img
     * @param view
     */
    public void bindImage(Image img, ImageSwitcher view, int place_holder_res) {
        bindImage(img, view, getPlaceHolder(place_holder_res));
    }

    public void bindImage(Image img, ImageSwitcher view, Drawable place_holder) {
        if (img == null) {
            return;
        }
        loadImageInner(view, img, place_holder, mLoadingImages, mPendingImages,
                mLoadingTasks, true);
    }

    /**
     * 加载图片: 根据图片信息, 从内存找出图片, 如果内存找不到, 则网络读取
     *
     * @param view
     * @param item
     * @param imagePlaceHolder
     * @param loadingSet
     * @param pendingSet
     * @param loadingTasks
     * @param needdownload
     */
    public void loadImageInner(ImageSwitcher view, Image item,
                               Drawable imagePlaceHolder, HashSet<Image> loadingSet,
                               HashSet<Image> pendingSet,
                               ConcurrentHashMap<ImageSwitcher, Image> loadingTasks, boolean needdownload) {
        boolean isLoading = false;
        // Test and insert under one lock so two binds of the same image cannot both start a
        // download.
        synchronized (loadingSet) {
            isLoading = loadingSet.contains(item);
            if (!isLoading) {
                loadingSet.add(item);
            }
        }
        // Another thread is already fetching this image; registering the view in loadingTasks lets
        // processLoadedImages bind it when that fetch ends.
        if (isLoading) {
            // 如果当前图片正在下载
            synchronized (view) {
                // The tag is the view's latest request. The loader compares against it, so a view
                // rebound to another image is not overwritten with a stale bitmap.
                view.setTag(item);
                // 显示占位资源
                bindWithImagePlaceHolderNow(view, imagePlaceHolder);
            }
            synchronized (loadingTasks) {
                // 添加对应图片到下载的集合
                loadingTasks.put(view, item);
            }
        } else {
            // 如果当前图片没有正在下载
            synchronized (view) {
                view.setTag(item);
                // 显示占位资源
                bindWithImagePlaceHolderNow(view, imagePlaceHolder);
            }
            // A cache hit binds at once without animation and releases the loading mark here,
            // since no worker will remove it.
            if (loadImageMemoryCache(view, item, false)) {
                // 当前图片在内存中
                // 则不需要下载. 直接removing and unlocking:
                synchronized (loadingSet) {
                    loadingSet.remove(item);
                }
            } else {
                // 不在内存中, 就下载
                /*
                 * 开线程下载图片:
                 */
                synchronized (loadingTasks) {
                    // put replaces any earlier entry for this view, so a view waits only on its
                    // most recent image.
                    loadingTasks.put(view, item);
                }
                synchronized (pendingSet) {
                    pendingSet.add(item);
                }
                // One runnable is submitted per pending image, but each runnable takes whichever
                // pending image the iterator returns first, which may not be this one.
                mExecutor.execute(new LoaderRunnable()); // 线程池中开启一个线程
            }
        }
    }

    /**
     * 加载内存缓存中的图片
     *
     * @param view
     * @param item
     * @param change 是否渐变显示
     * @return
     */
    public boolean loadImageMemoryCache(ImageSwitcher view, Image item,
                                        boolean change) {
        boolean isLoaded = false;
        // The cache is keyed by Image.toString, which is the path, and the bitmap is looked up
        // again inside the branch.
        if (cache.get(item.toString()) != null) {
            synchronized (view) {
                // true goes through ImageSwitcher.setImageDrawable, which switches to the next
                // child view and plays any animations set on the switcher; false writes to the
                // current child directly.
                if (change) {
                    bindWithImage(view, cache.get(item.toString()));
                } else {
                    bindWithImageNow(view, cache.get(item.toString()));
                }
                isLoaded = true;
            }
        }
        return isLoaded;
    }

    /*
     * 使用ImageSwitcher加载bitmap
     * */
    public void bindWithImage(ImageSwitcher view, Bitmap bitmap) {
        try {
            if (bitmap != null) {
                view.setImageDrawable(new BitmapDrawable(ctx.getResources(), bitmap));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 使用ImageSwitcher加载bitmap, 无渐变效果
     * */
    private void bindWithImageNow(ImageSwitcher view, Bitmap bitmap) {
        try {
            if (bitmap != null) {
                ((ImageView) view.getCurrentView()).setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 使用ImageSwitcher加载 占位资源
     * */
    private void bindWithImagePlaceHolderNow(ImageSwitcher view, Drawable drawable) {
        // The placeholder goes on the background with the image drawable cleared, so a bitmap
        // later set on this same child is drawn over it.
        if (view.getCurrentView() != null) {
            ((ImageView) view.getCurrentView()).setImageDrawable(null);
            ((ImageView) view.getCurrentView()).setBackgroundDrawable(drawable);
        }
    }

    /*
     * 获取drawable 占位资源
     * */
    private Drawable getPlaceHolder(int resid) {
        return ctx.getResources().getDrawable(resid);
    }

    /*
     *  移除指定图片的内存缓存
     * */
    public void cleanMemory(String resid) {
        // The key is the image path as returned by Image.toString.
        cache.remove(resid);
    }

    /*
     *  清空缓存图片
     * */
    public void cleanMemory() {
        cache.clean();
    }

    /**
     * 图片读取线程: 读取<code>mPendingImages</code>集中的所有图片
     */
    private class LoaderRunnable implements Runnable {

        @Override
        public void run() {
            Image image = null;
            // Takes and removes a single image under the lock, so two workers never fetch the same
            // pending entry.
            synchronized (mPendingImages) {
                if (mPendingImages.isEmpty()) {
                    return;
                }
                Iterator<Image> iterator = mPendingImages.iterator();
                if (iterator.hasNext()) {
                    image = iterator.next(); // 获取等待图片集合的一下张图片
                    iterator.remove(); // 删除该图片
                }
            }
            if (image != null) {
                HttpImageGetter imgGetter = new HttpImageGetter(image, ImageManager.this);
                Bitmap b = imgGetter.fetch(); // 通过网络图片获取器获取图片
                if (b != null) {
                    // A failed fetch caches nothing, but processLoadedImages still runs. Waiting
                    // views and the loading mark are cleared, so a later bind can try again.
                    cache.put(image.toString(), b); // 存储到内存中
                }

                // 1. 访问内部变量.
                // 2. finished: 图片读取完毕, 需要处理各种队列:
                processLoadedImages(image);
            }
        }

        /**
         * 处理各种任务集合: <br>
         * <ol>
         * <li>mLoadingTasks: 出现在此集合中的view, 都需要加载新的图片, 读取完毕的图片(即loadedImage),
         * 就对这些View进行加载
         * <li>mLoadingImages: 图片正在读取的集合
         * </ol>
         *
         * @param loadedImage 加载完毕的图片
         */
        private void processLoadedImages(Image loadedImage) {
            // 1. 遍历正在等待的图片列表, 如果loadedImage正好出现在正在等待图片集中, 则直接调用setImage.
            // 2. 操作mLoadingTasks集合后, 到后期释放recycle. 操作mLoadingImages 集合的时候, 也需要加synchronized同步
            HashSet<ImageSwitcher> needBind = new HashSet<ImageSwitcher>();
            final ConcurrentHashMap<ImageSwitcher, Image> tasks = mLoadingTasks;
            final HashSet<Image> loadingSet = mLoadingImages;
            // Views waiting for this image are taken out of the map here and bound outside this
            // lock.
            synchronized (tasks) { // 执行需要重新显示的任务
                Iterator<ImageSwitcher> iterator = tasks.keySet().iterator();
                while (iterator.hasNext()) {
                    ImageSwitcher view = iterator.next();
                    Image image = tasks.get(view);
                    if (loadedImage.equals(image)) {
                        needBind.add(view);
                        iterator.remove();
                    }
                }
            }
            for (ImageSwitcher view : needBind) {
                synchronized (view) {
                    Image newImage = (Image) view.getTag();
                    // Skips a view whose tag has since moved to another image; that view is
                    // registered for its newer image instead.
                    if (newImage.equals(loadedImage)) {
                        // 避免同一个页面连续调用同一个实例的 View
                        if (phandler.hasMessages(ViewSetHandler.VIEW_IMAEG_SET,
                                view)) {
                            // Drops a set message still queued for the same view so the view is
                            // bound only once.
                            phandler.removeMessages(ViewSetHandler.VIEW_IMAEG_SET,
                                    view);
                        }
                        phandler.sendMessage(phandler.obtainMessage(
                                ViewSetHandler.VIEW_IMAEG_SET, view));
                    }
                }
            }
            // Released last; only after this can a new bind of the same image start another fetch.
            synchronized (loadingSet) {
                loadingSet.remove(loadedImage);
            }
        }
    }

    /**
     * Runs on the main looper and binds whatever image the view's tag names at delivery time, from
     * the cache and with the switcher animation. If the fetch failed, the cache lookup finds
     * nothing and the placeholder stays.
     */
    class ViewSetHandler extends Handler {
        static final int VIEW_IMAEG_SET = 9000;

        ViewSetHandler(Looper l) {
            super(l);
        }

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case VIEW_IMAEG_SET:
                    ImageSwitcher p = (ImageSwitcher) msg.obj;
                    loadImageMemoryCache(p, (Image) p.getTag(), true);
                    break;
            }
        }

    }

}
