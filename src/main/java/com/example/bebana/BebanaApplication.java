/*
 * Starts the Spring Boot application, which scans this package and its subpackages for the
 * controllers and the security configuration.
 */
package com.example.bebana;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BebanaApplication {
	public static void main(String[] args) {
		SpringApplication.run(BebanaApplication.class, args);
	}
}
