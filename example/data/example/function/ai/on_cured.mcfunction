# Run as the maniac, at its position, when the cure takes it (ManiacBrain.cure): the doctors win.
tag @s add cured
function example:doctor_win
