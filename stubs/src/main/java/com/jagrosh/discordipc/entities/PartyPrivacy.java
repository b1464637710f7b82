// Replacement for DiscordIPC's PartyPrivacy (com.jagrosh.discordipc is not served): the ordinal is Discord's privacy.
package com.jagrosh.discordipc.entities;

public enum PartyPrivacy {
    Private, Public
}
