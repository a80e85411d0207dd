package com.belrazo.binder.model.entity;

/**
 * A bot member of a binder.
 */
public class Bot extends UserObject {
}
