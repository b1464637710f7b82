// Replacement for DiscordIPC's NoDiscordClientException (com.jagrosh.discordipc is not served).
package com.jagrosh.discordipc.exceptions;

public class NoDiscordClientException extends Exception {
}
