/*
 * Generic single-method callback that receives one value of type O when invoked.
 */
package com.lorvelio.servernpc.NPC.Utilities.Skin;

public interface Callback<O> {
    void call(O value);
}
