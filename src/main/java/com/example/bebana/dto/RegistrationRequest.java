/*
 * JSON body for /user/register; the role is parsed against the Role enum.
 */
package com.example.bebana.dto;

public class RegistrationRequest {
    public String role;
    public String phone;
}
