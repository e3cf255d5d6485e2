/*
 * Message kinds that onMessageReceived in CommunicationService switches on.
 */
package com.sydario.serviceplease.service;

public enum PeerCommand {
    NotifyModel,
    NotifyOwner,
    NotifySoundId,
        
    StartRinging,
    StopRinging,

    Ping
}
