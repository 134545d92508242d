// Stand-in for com.facebook.model.GraphUser (Facebook Android SDK 3.x): a graph object that is a
// user ({"id","name",...}).
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
