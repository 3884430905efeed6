/*
 * Immutable holder of six strings given to the constructor, each returned by its own getter; no
 * field is checked or changed afterwards.
 */
package com.landebex.boomextension;

/**
 * 接入方提供的SDK参数
 */
public class SDKParam {

    private String gameId, platformId, channel, agentId, placeId, sdkVersion;

    /**
     * Values are stored as given, null included; BoomTest's check request shows game_id and
     * sdk_version posted from them.
     */
    public SDKParam(String gameId, String platformId, String channel, String agentId, String placeId, String sdkVersion) {
        this.gameId = gameId;
        this.platformId = platformId;
        this.channel = channel;
        this.agentId = agentId;
        this.placeId = placeId;
        this.sdkVersion = sdkVersion;
    }

    public String getGameId() {
        return gameId;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getChannel() {
        return channel;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }
}
