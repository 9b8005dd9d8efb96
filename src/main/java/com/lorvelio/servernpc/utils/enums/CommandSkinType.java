/*
 * Three skin-source choices; the constants carry no fields or behaviour.
 */
package com.lorvelio.servernpc.utils.enums;

public enum CommandSkinType {

    LEGACY_MINESKIN, MINESKIN, MOJANG;

}
