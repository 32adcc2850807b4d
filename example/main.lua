-- A Corona app's script that uses the plug-in.
local ads = require "plugin.amazonAds"

local function listener(event)
    local fields = {}
    for key, value in pairs(event) do
        fields[#fields + 1] = key .. "=" .. tostring(value)
    end
    table.sort(fields)
    print("event: " .. table.concat(fields, ", "))
end

ads.init({ testMode = true, licenseKey = "my-license-key", appKey = "sample-app-v1_pub-2" }, listener)
ads.show{ size = "SIZE_320x50", x = 0, y = 100, timeout = 5 }
ads.show{ size = "interstitial" }
ads.hide("all")
