/*
 * Carries one customer service center's details as strings (name, address, city, phone, latitude,
 * longitude and opening hours), all supplied to the constructor. A separate distance value is
 * never set by the constructor, so it stays 0.0 until setCenterDistance is called. The class
 * implements Serializable, so instances can pass through standard Java serialization.
 */
package com.quavatia.ituranbaseproj.models;

import java.io.Serializable;

public class CustomerServiceCenter implements Serializable {

  private String center_name;
  private String center_adress;
  private String center_city;
  private String center_phone;
  /**
   * Coordinates are kept exactly as given, as text, with no parsing or range check here.
   */
  private String center_latitude;
  private String center_longitude;
  private String center_hours;
  private double center_distance;

  /**
   * Assigns each argument through its setter rather than writing the fields directly; distance is
   * not among the arguments.
   */
  public CustomerServiceCenter(String name, String adress, String city, String phone, String latitude,
                               String longitude, String open_hours){
      this.setCenterName(name);
      this.setCenterAdress(adress);
      this.setCenterCity(city);
      this.setCenterPhone(phone);
      this.setCenterLatitude(latitude);
      this.setCenterLongitude(longitude);
      this.setCenterOpenHours(open_hours);
  }

  public String getCenterName() {
    return center_name;
  }

  public void setCenterName(String center_name) {
    this.center_name = center_name;
  }

  public String getCenterAdress() {
    return center_adress;
  }

  public void setCenterAdress(String center_adress) {
    this.center_adress = center_adress;
  }

  public String getCenterCity() {
    return center_city;
  }

  public void setCenterCity(String center_city) {
    this.center_city = center_city;
  }

  public String getCenterPhone() {
    return center_phone;
  }

  public void setCenterPhone(String center_phone) {
    this.center_phone = center_phone;
  }

  public String getCenterLatitude() {
    return center_latitude;
  }

  public void setCenterLatitude(String center_latitude) {
    this.center_latitude = center_latitude;
  }

  public String getCenterLongitude() {
    return center_longitude;
  }

  public void setCenterLongitude(String center_longitude) {
    this.center_longitude = center_longitude;
  }

  public String getCenterOpenHours() {
    return center_hours;
  }

  public void setCenterOpenHours(String center_open_hours) {
    this.center_hours = center_open_hours;
  }

  public double getCenterDistance() {
    return center_distance;
  }

  public void setCenterDistance(double center_distance) {
    this.center_distance = center_distance;
  }

}
