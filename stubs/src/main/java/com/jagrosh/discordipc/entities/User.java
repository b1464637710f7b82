// Replacement for DiscordIPC's User (com.jagrosh.discordipc is not served): the mod only receives it.
package com.jagrosh.discordipc.entities;

/**
 * Empty; DiscordIPC's User holds name and id.
 */
public class User {
}
