/*
 * Roles carried on users and tokens; registration refuses a self-assigned ADMIN.
 */
package com.example.bebana.model;

public enum Role {
    RIDER,
    DRIVER,
    ADMIN
}
