package com.belrazo.binder.model.entity;

/**
 * A file or folder an agent offers from the desktop it runs on; its object id is the agent.
 */
public class Entry extends EntityBase {
}

