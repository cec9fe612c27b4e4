/*
 * Request body model for the host's POST handlers. The tests expect Long to render as int64,
 * String as string, the string list as []string and Address as an inline struct.
 */
package com.jaltatro.go.host;

import java.util.List;

public class UserDto {

    private Long id;
    private String name;
    private List<String> tags;
    private Address address;
    /**
     * Wildcard element type, expected to render as []Address followed by the Address struct.
     */
    private List<? extends Address> homes;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
    public List<? extends Address> getHomes() { return homes; }
    public void setHomes(List<? extends Address> homes) { this.homes = homes; }

    public static class Address {
        private String city;
        private int zip;

        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }
        public int getZip() { return zip; }
        public void setZip(int zip) { this.zip = zip; }
    }
}
