attribute vec4 IN_position;
attribute vec2 IN_uv;
attribute vec4 IN_vertexcolour;

uniform mat4 worldmatrix;
uniform mat4 viewmatrix;
uniform mat4 projectionmatrix;

varying vec2 v_uv;
varying vec4 v_colour;

void main()
{
	v_uv = IN_uv;
	v_colour = IN_vertexcolour;
	gl_Position = projectionmatrix * viewmatrix * worldmatrix * IN_position;
}
