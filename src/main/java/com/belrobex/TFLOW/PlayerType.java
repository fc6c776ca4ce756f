package com.belrobex.TFLOW;

/** How the screens play a track; streaming through AudioService is the only kind. */
public enum PlayerType {
    STREAM
}
