// Replacement for DiscordIPC's RichPresence (com.jagrosh.discordipc is not served): the activity JSON that SET_ACTIVITY sends.
package com.jagrosh.discordipc.entities;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class RichPresence {
    private final JsonObject json;

    private RichPresence(JsonObject json) {
        this.json = json;
    }

    public JsonObject toJson() {
        return json;
    }

    public static class Builder {
        private final JsonObject json = new JsonObject();
        private final JsonObject assets = new JsonObject();

        public Builder setActivityType(ActivityType type) {
            json.addProperty("type", type.ordinal());
            return this;
        }

        public Builder setStartTimestamp(long epochSeconds) {
            JsonObject timestamps = new JsonObject();
            timestamps.addProperty("start", epochSeconds);
            json.add("timestamps", timestamps);
            return this;
        }

        public Builder setState(String state) {
            json.addProperty("state", state);
            return this;
        }

        public Builder setDetails(String details) {
            json.addProperty("details", details);
            return this;
        }

        public Builder setLargeImage(String key, String text) {
            assets.addProperty("large_image", key);
            assets.addProperty("large_text", text);
            return this;
        }

        public Builder setSmallImage(String key, String text) {
            assets.addProperty("small_image", key);
            assets.addProperty("small_text", text);
            return this;
        }

        public Builder setButtons(JsonArray buttons) {
            json.add("buttons", buttons);
            return this;
        }

        public Builder setParty(String id, int size, int max, PartyPrivacy privacy) {
            JsonArray sizes = new JsonArray();
            sizes.add(size);
            sizes.add(max);
            JsonObject party = new JsonObject();
            party.addProperty("id", id);
            party.add("size", sizes);
            party.addProperty("privacy", privacy.ordinal());
            json.add("party", party);
            return this;
        }

        /**
         * build hands the builder's own JsonObject to the presence, so setters called afterwards
         * still change it and every toJson returns that same object; DiscordIPC's builder copies
         * its fields into a new presence.
         */
        public RichPresence build() {
            json.add("assets", assets);
            return new RichPresence(json);
        }
    }
}
