package com.apple.amp.mudhorn.envelope;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * The JSON object that the Mudhorn executable prints: its description of the input and the
 * notifications it raised while describing it.
 */
public class DescriptionEnvelope {
    /**
     * Kept as the executable wrote it.
     */
    private JsonNode description;
    private List<Notification> notifications;

    public JsonNode getDescription() {
        return description;
    }

    public void setDescription(JsonNode description) {
        this.description = description;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    /**
     * A code such as "mediaValidation.data.incomplete".
     */
    public static class Notification {
        private String code;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }
}
