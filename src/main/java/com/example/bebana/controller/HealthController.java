/*
 * Exposes GET /health, which SecurityConfig permits without a token and which always answers with
 * the plain text OK.
 */
package com.example.bebana.controller;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/health")
public class HealthController {
    @GetMapping
    public String health() {
        return "OK";
    }
}
