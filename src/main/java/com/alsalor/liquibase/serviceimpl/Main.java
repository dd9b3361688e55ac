/*
 * Joins a Hazelcast-backed Vert.x cluster configured from "cluster.yaml" and, once clustered,
 * deploys the Liquibase verticle; if clustering fails, it only prints the cause.
 */
package com.alsalor.liquibase.serviceimpl;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.spi.cluster.ClusterManager;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.io.FileNotFoundException;

public class Main {

    public static void main(String[] args) throws FileNotFoundException {
        // Throws FileNotFoundException if cluster.yaml is absent from the working directory.
        FileSystemYamlConfig yamlConfig = new FileSystemYamlConfig("cluster.yaml");
        ClusterManager mgr = new HazelcastClusterManager(yamlConfig);
        VertxOptions options = new VertxOptions().setClusterManager(mgr);
        // Vert.x checks for blocked threads every 300000 ms, which is five minutes.
        options.setBlockedThreadCheckInterval(300000L);
        Vertx.clusteredVertx(options, res -> {
            if (res.succeeded()) {
                Vertx vertx = res.result();
                vertx.deployVerticle(new LiquibaseVerticle());
            } else {
                System.out.println(res.cause());
            }
        });
    }
}
