package com.teldelin.activity;

/**
 * Empty subclass that inherits only FontActivity's content-view font helpers.
 */
public class PanicActivity extends FontActivity {

}
