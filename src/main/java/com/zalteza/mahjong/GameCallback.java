/*
 * Lets a dialog ask its host to start a game with a map and seed.
 */
package com.zalteza.mahjong;

interface GameCallback {
    void onNewGame(String map, String seed, boolean isTouchMode);
}
