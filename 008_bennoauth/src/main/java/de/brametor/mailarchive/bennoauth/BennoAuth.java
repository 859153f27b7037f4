package de.brametor.mailarchive.bennoauth;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * @category Main class to run as Spring Application 
 */
@SpringBootApplication
public class BennoAuth {
	/**
	 * Starts the Spring Boot context; component scanning begins at this package.
	 */
	public static void main(final String[] args) {
		SpringApplication.run(BennoAuth.class, args);
	}
}
