// Stand-in for the game kit SDK (sign-in, store, ads, tracking, share, pages; no network), see README.md.
package com.natasky.gamekit.events;

import com.natasky.gamekit.entities.Player;

public class PlayerSwitchedEvent {
    private final Player oldPlayer;
    private final Player newPlayer;

    public PlayerSwitchedEvent(Player oldPlayer, Player newPlayer) {
        this.oldPlayer = oldPlayer;
        this.newPlayer = newPlayer;
    }

    public Player getOldPlayer() {
        return oldPlayer;
    }

    public Player getNewPlayer() {
        return newPlayer;
    }
}
