package com.ap4.mm.utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.R;

/**
 * General class to make sure whenever if a new Activity is created, both the mImageRequestQueue and
 * mRequestQueue will still remain the same
 * To request HttpRequests, use the addRequest method and add the request to the queue
 */

public class MyVolley {

    // On Volley, the default singleton
    private static MyVolley mInstance = null;
    private RequestQueue    mRequestQueue;          // Queue for Login and HttpRequests
    private RequestQueue    mImageRequestQueue;     // Queue for Images


    /**
     * Both queues are built from the application context, so they outlive any single Activity that
     * uses them.
     */
    private MyVolley(){

        mRequestQueue       = Volley.newRequestQueue(AP4Mobile.getInstance().getApplicationContext());  // Queue for Login and HttpRequests
        mImageRequestQueue  = Volley.newRequestQueue(AP4Mobile.getInstance().getApplicationContext());  // Queue for Images

    }

    // Instance to get the default Volley Queue
    public static MyVolley getInstance(){

        // Created on first use. Every later call returns the same instance and queues.
        if(mInstance == null){
            mInstance = new MyVolley();
        }
        return mInstance;
    }


    /**
     * Método para fazer Requests, usando a mRequestQueue definida no singleton.
     * O pedido só é adicionado se houver ligação à rede.
     * @param req   O Request a ser adicionado na mRequestQueue (para Login e HttpRequests)
     */
    public void addRequest(Request req) {

        Context context = AP4Mobile.getInstance().getApplicationContext();

        // When offline the request is never queued, so none of its listeners run and the caller is
        // not notified.
        if (AP4Mobile.getInstance().isOnline(context, true)) {

            // Timeout de 10 segundos, 1 nova tentativa, sem multiplicador de backoff
            req.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    1,
                    1.0F));

            // The policy set above gives a first attempt of 10 s. Volley adds timeout × multiplier
            // before the single retry, so the retry waits 20 s, about 30 s at worst in total.
            mRequestQueue.add(req);
        }
    }

    /**
     * Gets the HTTP Request Queue
     * @return  the Request Queue
     */
    public RequestQueue getRequestQueue() {

        return mRequestQueue;

    }


    /**
     * Gets the Image Request Queue
     * @return  the Image Request Queue
     */
    public RequestQueue getImageQueue() {

        return mImageRequestQueue;

    }

    /**
     * Limpa uma determinada imageUrl da cache.
     * @param imageUrl  URL da imagem que queremos retirar a cache
     */
    public static void clearUrlCache(String imageUrl) {

        ImageCacheManager.getInstance().clearImageUrl(imageUrl);
    }


    /**
     * Método estático para load de imagens
     * @param image     NetworkImageView
     * @param imageUri  URL da imagem a carregar
     */
    public static void loadCollaboratorImage(NetworkImageView image, String imageUri) {

        // All three loaders share the ImageLoader from ImageCacheManager, so an image cached by
        // one is reused by the others.
        image.setImageUrl(
                imageUri,
                ImageCacheManager.getInstance().getImageLoader());

        image.setDefaultImageResId(R.drawable.photo_placeholder);
    }


    /**
     * Método estático para load de miniaturas de ficheiros
     * @param image     NetworkImageView
     * @param imageUri  URL da imagem a carregar
     */
    public static void loadFileThumbnail(NetworkImageView image, String imageUri) {

        image.setImageUrl(
                imageUri,
                ImageCacheManager.getInstance().getImageLoader());

        image.setDefaultImageResId(R.drawable.file_225);
    }


    /**
     * Método estático para load de imagens ilustrativas
     * @param image     NetworkImageView
     * @param imageUri  URL da imagem a carregar
     */
    public static void loadImage(NetworkImageView image, String imageUri) {

        // No default image is set here, unlike the other two loaders.
        image.setImageUrl(
                imageUri,
                ImageCacheManager.getInstance().getImageLoader());
    }

}
