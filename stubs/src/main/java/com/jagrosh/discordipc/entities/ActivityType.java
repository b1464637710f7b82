// Replacement for DiscordIPC's ActivityType (com.jagrosh.discordipc is not served): the ordinal is Discord's type.
package com.jagrosh.discordipc.entities;

public enum ActivityType {
    Playing
}
