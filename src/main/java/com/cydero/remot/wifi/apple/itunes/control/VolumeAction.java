package com.cydero.remot.wifi.apple.itunes.control; public class VolumeAction {}
