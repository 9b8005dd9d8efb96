// Stand-in for Mojang's authlib on a 1.20.6 server: a signed profile property such as "textures".
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
