package com.hb.coffee.model;

public class PickUpTime {

}
