/*
 * Mirrors the nested weather reply as read-only objects: result holds data, and data holds the
 * date plus realtime, whose weather carries info and temperature. None of these fields has an
 * initial value, so any level missing from the reply stays null, and callers must check each level
 * before reading the next one.
 */
package com.android.sds.txz.pojo;

/**
 * 天气接口返回：result.data.realtime.weather 与 result.data.date
 */
public class DataWeather {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private Data data;

        public Data getData() {
            return data;
        }
    }

    public static class Data {
        private Realtime realtime;
        private String date;

        public Realtime getRealtime() {
            return realtime;
        }

        public String getDate() {
            return date;
        }
    }

    public static class Realtime {
        private Weather weather;

        public Weather getWeather() {
            return weather;
        }
    }

    public static class Weather {
        private String info;
        private String temperature;

        public String getInfo() {
            return info;
        }

        public String getTemperature() {
            return temperature;
        }
    }
}
