/*
 * Lazily created process-wide holder for the current gated-session ticket id and its confirmation
 * items, which reset clears together.
 */
package com.veldavik.mobile.utils;

import org.json.JSONArray;

public class GatedSessionController {

    private static GatedSessionController instance;

    private String ticketId;
    private JSONArray confirmationItems;

    public static GatedSessionController getInstance() {
        if (instance == null) {
            instance = new GatedSessionController();
        }

        return instance;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public boolean hasTicket() {
        // Both null and the empty string count as no ticket.
        return ticketId != null && !"".equals(ticketId);
    }

    public JSONArray getConfirmationItems() {
        return confirmationItems;
    }

    public void setConfirmationItems(JSONArray confirmationItems) {
        this.confirmationItems = confirmationItems;
    }

    /**
     * Clears both fields; getInstance still returns this same object afterwards.
     */
    public void reset() {
        ticketId = null;
        confirmationItems = null;
    }
}
