/*
 * Carries the generator details given at construction to the code that handles a Volley string
 * response. When the response arrives, it is stored and the whole object is posted on the default
 * EventBus. Subscribers then read the body alongside the code, type, versions and list position
 * through the getters.
 */
package com.dorrifen.dorrifen.volley;

import com.android.volley.Response;

import de.greenrobot.event.EventBus;

public class GeneratorMetaDataResponse implements Response.Listener<String> {

    private String response;
    private String generatorCode;
    private int remotePackageVersion, metaDataVersion;
    private String generatorType;
    private final int position;

    public GeneratorMetaDataResponse (String name, String type, int packageVersion, int metaVersion, int position) {
        generatorCode=name;
        remotePackageVersion=packageVersion;
        metaDataVersion=metaVersion;
        generatorType=type;
        this.position=position;
    }

    @Override
    public void onResponse(String response) {
        // Stored before posting so that subscribers calling getResponse see the body; until a
        // response arrives it is null.
        this.response=response;
        EventBus.getDefault().post(this);
    }

    public String getResponse(){
        return response;
    }

    public String getGeneratorCode(){
        return generatorCode;
    }

    public int getRemotePackageVersion(){
        return remotePackageVersion;
    }

    public int getMetaDataVersion(){
        return metaDataVersion;
    }

    public String getGeneratorType(){
        return generatorType;
    }

    public int getPosition(){
        return position;
    }
}
