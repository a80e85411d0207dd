package com.belrazo.binder.model.entity;

/**
 * An agent that runs on one of the user's desktops and offers its files (entries); its object
 * id is the agent's id.
 */
public class XeAgent extends EntityBase {
}

