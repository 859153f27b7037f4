package de.brametor.mailarchive.rest.api;

public class StatsAnswer {
}
