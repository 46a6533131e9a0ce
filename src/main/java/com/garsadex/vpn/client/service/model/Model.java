/*
 * Empty model class that declares no fields or methods.
 */
package com.garsadex.vpn.client.service.model;

public class Model {
}
