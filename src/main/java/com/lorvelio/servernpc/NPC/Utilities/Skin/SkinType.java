/*
 * Enumerates three skin source kinds as plain constants with no attached data.
 */
package com.lorvelio.servernpc.NPC.Utilities.Skin;

public enum SkinType {
    IDENTIFIER, MINESKINID, SNAKE_API
}
