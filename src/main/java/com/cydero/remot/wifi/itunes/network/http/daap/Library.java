package com.cydero.remot.wifi.itunes.network.http.daap; public class Library {}
