/*
 * Whole unit written to a peer's object stream: a command plus text data, which defaults to empty.
 */
package com.sydario.serviceplease.service;

import java.io.Serializable;

public class PeerMessage implements Serializable {

    private static final long serialVersionUID = -3748733181880262254L;

    public PeerCommand Command;
    public String Data;

    public PeerMessage(){
        Data = "";
    }
}
