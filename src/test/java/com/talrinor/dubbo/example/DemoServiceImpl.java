/*
 * Greets non-empty names and answers queries by matching whole strings of digits.
 */
package com.talrinor.dubbo.example;

/**
 * The example's provider: orders are known by numeric ids.
 */
public class DemoServiceImpl implements DemoService {

    @Override
    public String sayHello(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("name is empty");
        }
        return "Hello, " + name;
    }

    @Override
    public DemoResult query(String orderId) {
        // "42" gives 00000; null, "" and "a1" give E404.
        if (orderId != null && orderId.matches("\\d+")) {
            return new DemoResult("00000", "order " + orderId + " found");
        }
        return new DemoResult("E404", "order " + orderId + " not found");
    }
}
