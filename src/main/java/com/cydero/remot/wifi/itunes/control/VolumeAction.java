package com.cydero.remot.wifi.itunes.control; public class VolumeAction {}
