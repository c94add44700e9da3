# Run by the mod once the server has started (JalvifenManiac, SERVER_STARTED), as the server.
# Builds the smallest hospital at the config defaults' coordinates; no round is running after it.

# The round's scores: the mod reads maniac_cure $game_active (1 = a round runs) and psih $round.
scoreboard objectives add maniac_cure dummy
scoreboard objectives add psih dummy
scoreboard players set $game_active maniac_cure 0
scoreboard players set $round psih 0

# Lobby (Skins puts its mannequins here; players join at 10.5 1 21.5).
fill 3 0 14 17 0 26 minecraft:spruce_planks

# Ground floor, the entrance hall with the exit (Escape, ExitScene, SecurityPost, the first doctor start at 53 1 44).
# The yard beyond the gate (z 36..42) has a floor too. The gate's opening (x 52..54, y 1..3, z 42..43) is left
# to Escape, which seals it with barriers.
fill 42 0 36 58 0 52 minecraft:white_terracotta
fill 42 1 43 51 4 43 minecraft:white_terracotta
fill 55 1 43 58 4 43 minecraft:white_terracotta
fill 52 4 43 54 4 43 minecraft:white_terracotta
fill 42 1 44 42 4 52 minecraft:white_terracotta
fill 58 1 44 58 4 52 minecraft:white_terracotta
fill 43 1 52 57 4 52 minecraft:white_terracotta
fill 42 5 43 58 5 52 minecraft:white_concrete
setblock 50 5 48 minecraft:glowstone

# First floor, a ward around the maniac's spawn (74.5 6 61.5) and the ward cell (74.5 6 62.5), with the
# lockers at 68 6 73 and 68 6 74 (Lockers builds them). An inner wall with a wooden door parts the north
# room (the maniac's) from the south room (the doctors').
fill 64 5 56 80 5 76 minecraft:spruce_planks
fill 64 6 56 80 9 56 minecraft:white_terracotta
fill 64 6 76 80 9 76 minecraft:white_terracotta
fill 64 6 57 64 9 75 minecraft:white_terracotta
fill 80 6 57 80 9 75 minecraft:white_terracotta
fill 65 6 66 79 9 66 minecraft:white_terracotta
setblock 72 6 66 minecraft:dark_oak_door[facing=south,half=lower]
setblock 72 7 66 minecraft:dark_oak_door[facing=south,half=upper]
fill 64 10 56 80 10 76 minecraft:white_concrete

# The other two doctor starts (27 1 92 on the ground floor, 26 6 85 on the first), where a night of doctors
# spread apart or a far maniac start puts them: a small lit room around each.
fill 24 0 89 30 0 95 minecraft:spruce_planks
fill 24 1 89 30 3 89 minecraft:white_terracotta
fill 24 1 95 30 3 95 minecraft:white_terracotta
fill 24 1 90 24 3 94 minecraft:white_terracotta
fill 30 1 90 30 3 94 minecraft:white_terracotta
fill 24 4 89 30 4 95 minecraft:white_concrete
setblock 27 4 92 minecraft:glowstone
fill 23 5 82 29 5 88 minecraft:spruce_planks
fill 23 6 82 29 8 82 minecraft:white_terracotta
fill 23 6 88 29 8 88 minecraft:white_terracotta
fill 23 6 83 23 8 87 minecraft:white_terracotta
fill 29 6 83 29 8 87 minecraft:white_terracotta
fill 23 9 82 29 9 88 minecraft:white_concrete
setblock 26 9 85 minecraft:sea_lantern

# Lit lamps in the ward's ceiling (Power swaps them for their dark twins in a blackout).
setblock 72 10 61 minecraft:sea_lantern
setblock 72 10 71 minecraft:sea_lantern
setblock 68 10 70 minecraft:glowstone
setblock 77 9 60 minecraft:light[level=15]

# Furniture of the south room: a bed (head to the north), a desk to hide under, a table for loot.
setblock 78 6 71 skniro_furniture:pale_oak_white_wood_bed[facing=north,part=head]
setblock 78 6 72 skniro_furniture:pale_oak_white_wood_bed[facing=north,part=foot]
setblock 78 6 74 skniro_furniture:pale_oak_wood_desk_cabinet[facing=west]
setblock 75 6 74 skniro_furniture:pale_oak_table[facing=north]

# A stash box (in1: hold use on it, example:items/in1/pickup runs) and a key on the table (key1), each an
# interaction with the item shown over it. Entities are not saved by this host, so they are made at each start.
summon minecraft:interaction 66.5 6 68.5 {Tags:["in1"],width:0.8f,height:0.8f}
summon minecraft:item_display 66.5 6.4 68.5 {item:{id:"minecraft:iron_nugget",count:1}}
summon minecraft:interaction 75.5 7 74.5 {Tags:["key1"],width:0.5f,height:0.3f}
summon minecraft:item_display 75.5 7.1 74.5 {item:{id:"minecraft:paper",count:1,components:{"minecraft:custom_name":"Key 1"}}}
