// Stand-in for the game kit SDK (sign-in, store, ads, tracking, share, pages; no network), see README.md.
package com.natasky.gamekit.entities;

public class Player {
    private final String playerId;
    private final String playerToken;

    public Player(String playerId, String playerToken) {
        this.playerId = playerId;
        this.playerToken = playerToken;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getPlayerToken() {
        return playerToken;
    }
}
