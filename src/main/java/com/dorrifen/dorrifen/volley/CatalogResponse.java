package com.dorrifen.dorrifen.volley;

import com.android.volley.Response;

import de.greenrobot.event.EventBus;

/**
 * Carries whether the catalog refresh came from an intent through the Volley callback and is itself
 * posted to EventBus, so subscribers match on this type.
 */
public class CatalogResponse implements Response.Listener<String> {

    private String response;
    private final boolean fromIntent;

    public CatalogResponse (boolean fromIntent) {
        this.fromIntent=fromIntent;
    }

    @Override
    public void onResponse(String response) {
        // Set before posting so subscribers can read it; getResponse is null until then.
        this.response=response;
        EventBus.getDefault().post(this);
    }

    public String getResponse(){
        return response;
    }

    public boolean isFromIntent(){
        return fromIntent;
    }
}
